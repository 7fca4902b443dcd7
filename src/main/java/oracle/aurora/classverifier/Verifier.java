package oracle.aurora.classverifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.aurora.compiler.CompilerInterface;
import oracle.aurora.compiler.ExternalEntity;
import oracle.aurora.compiler.FinderFactory;
import oracle.aurora.rdbms.DbmsCompilerInterface;
import oracle.aurora.util.classfile.Raw;
import oracle.aurora.util.tools.ToolException;

/**
 * The class verifier. Its checks come in categories, given as a mask: the class file's format,
 * the class's name, its access flags, the presence of code, and the type flow of each method's
 * code; WARN_ONLY makes what fails a warning instead of an error.
 */
public class Verifier {
  public static final int FORMAT = 0x1;
  public static final int NAME = 0x2;
  public static final int ACCESS = 0x4;
  public static final int CODE = 0x8;
  public static final int TYPE_FLOW = 0x10;
  public static final int WARN_ONLY = 0x200;

  private final CompilerInterface face;
  final int mask;

  public Verifier(CompilerInterface face, int mask) {
    this.face = face;
    this.mask = mask;
  }

  /** Finds the classes that a verified class names. */
  public FinderFactory getCompilerFinderFactory() {
    return face;
  }

  public VerifierClass verifierClass(ExternalEntity e) throws VerifierException, IOException {
    return new VerifierClass(this, e, read(e.getQualifiedName().getName(), e.getInputStream()));
  }

  private static Mutable read(String name, InputStream in) throws VerifierException, IOException {
    try {
      return new Mutable(new Raw.Class(in));
    }
    catch (ToolException ex) {
      throw new VerifierException(name + ": " + ex.getMessage());
    }
    finally {
      in.close();
    }
  }

  /**
   * Returns the class file of the named class as it was before the VM's
   * bytecode rewriting, read from in.
   */
  public static InputStream untransform(String className, InputStream in,
                                        DbmsCompilerInterface ci)
    throws IOException
  {
    try {
      Mutable m = read(className, in);
      m.stripAurora();
      return new ByteArrayInputStream(m.getRaw().classfile());
    }
    catch (VerifierException ex) {
      throw new IOException(ex.getMessage());
    }
  }
}
