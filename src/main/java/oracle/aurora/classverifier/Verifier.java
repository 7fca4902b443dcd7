package oracle.aurora.classverifier;

import java.io.IOException;
import java.io.InputStream;

import oracle.aurora.rdbms.DbmsCompilerInterface;

/**
 * The class verifier. Only the entry that the schema object store calls is
 * here; the verifier itself is a later part of the build.
 */
public class Verifier {

  /**
   * Returns the class file of the named class as it was before the VM's
   * bytecode rewriting, read from in.
   *
   * @exception IOException always, until the verifier is part of the build.
   */
  public static InputStream untransform(String className, InputStream in,
                                        DbmsCompilerInterface ci)
    throws IOException
  {
    throw new IOException("cannot untransform " + className
                          + ": the class verifier is not part of this build yet");
  }
}
