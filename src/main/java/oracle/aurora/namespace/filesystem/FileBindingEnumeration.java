package oracle.aurora.namespace.filesystem;

import java.io.File;

import javax.naming.Binding;
import javax.naming.NamingException;

/** FileBindingEnumeration binds the entries of a directory: a
  * subdirectory to a new context on it, anything else to its
  * <code>File</code>.
  */
public class FileBindingEnumeration extends FileNameClassEnumeration
{
  public FileBindingEnumeration (FSContextImpl context,File directory)
    throws NamingException
    { super (context,directory); }

  public Object next()
    throws NamingException
    {
      File file = nextFile();
      return new Binding (file.getName(),file.isDirectory() ? context.createContext (file) : file);
    }

  /** as <code>next</code>, with a failure to build the context reported
    * as <code>IllegalStateException</code> */
  public Object nextElement()
    {
      try { return next(); }
      catch (NamingException ne) { throw new IllegalStateException (ne); }
    }
}
