package oracle.aurora.namespace.filesystem;

import java.io.File;

import javax.naming.Context;
import javax.naming.NameParser;

/** FSContext is a Context representing the local file system, giving
  * access to the directory that backs it.
  */
public interface FSContext extends Context
{
  /** an FSNameParser which understands file system paths */
  static final NameParser parser = new FSNameParser();

  /** Get the physical java.io.File for this FSContext
    * @return the physical file that backs this context
    */
  File getBackingDirectory();
}
