/*
 * Runs the selected checks on one class and keeps what fails, then hands out and writes back its
 * methods' code. verify records each failed check through problem, which fills the error or
 * warning list; each list is created on its first entry and never cleared, so later calls add to
 * earlier ones. getCodes builds one VerifierCode per method with a Code attribute once and returns
 * the same objects after, so rewrites made through them are what isModified and write see. write
 * should come after the rewriting: it stores each changed code in its attribute, keeps the code as
 * first read beside it, and emits the class file.
 */
package oracle.aurora.classverifier;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.BasicVerifier;

import oracle.aurora.compiler.ExternalEntity;
import oracle.aurora.util.classfile.Dig;

/**
 * One class under verification: its checks, their errors and warnings, and its code, which the
 * bytecode optimizer may rewrite for the VM.
 */
public class VerifierClass {
  private final Verifier verifier;
  private final ExternalEntity source;
  private final Mutable mutable;
  private Vector errors;
  private Vector warnings;
  private VerifierCode[] codes;

  VerifierClass(Verifier verifier, ExternalEntity source, Mutable mutable) {
    this.verifier = verifier;
    this.source = source;
    this.mutable = mutable;
  }

  public ExternalEntity getSource() {
    return source;
  }

  public Dig.Class getDigClass() {
    return mutable.getClazz();
  }

  /** The errors found, null if none. */
  public Vector getErrors() {
    return errors;
  }

  /** The warnings found, null if none. */
  public Vector getWarnings() {
    return warnings;
  }

  /**
   * Checks the class, expected to be named name (dotted), in the categories of mask that the
   * verifier checks; with Verifier.WARN_ONLY what fails is a warning. True if no error was found.
   */
  public boolean verify(String name, int mask) {
    // A category runs only if both the caller's mask and the verifier's have it, while WARN_ONLY
    // comes from the caller's mask alone. Example: caller FORMAT|NAME|WARN_ONLY with verifier
    // FORMAT|CODE gives FORMAT|WARN_ONLY, so only the format checks run, as warnings.
    int c = mask & (verifier.mask | Verifier.WARN_ONLY);
    Dig.Class dc = getDigClass();
    if ((c & Verifier.FORMAT) != 0) {
      if (mutable.getRaw().magic != 0xCAFEBABE)
        problem(c, "bad magic number");
      if (dc.getSlashName() == null)
        problem(c, "this class is not a class constant");
      // Only java/lang/Object may have no super class.
      if (dc.getSuperClass() == null && !"java/lang/Object".equals(dc.getSlashName()))
        problem(c, "super class is not a class constant");
    }
    if ((c & Verifier.NAME) != 0 && !name.equals(dc.getName()))
      problem(c, "class file holds " + dc.getName() + ", not " + name);
    if ((c & Verifier.ACCESS) != 0) {
      if (dc.isInterface() && !dc.isAbstract())
        problem(c, "interface is not abstract");
      if (dc.isFinal() && dc.isAbstract())
        problem(c, "class is both final and abstract");
    }
    if ((c & Verifier.CODE) != 0) {
      Dig.Methods methods = dc.getMethods();
      for (int i = 0; i < methods.count(); i++) {
        Dig.Member m = methods.get(i);
        boolean bodyless = m.isAbstract() || m.isNative();
        // A mismatch either way fails: an abstract or native method with a Code attribute, or any
        // other method without one.
        if (bodyless == (m.getAttributes().get("Code") != null))
          problem(c, "method " + m.getName() + m.getDescriptor()
                  + (bodyless ? " may have no code" : " has no code"));
      }
    }
    // Type flow is skipped once any error is recorded, by this call or an earlier one; warnings do
    // not stop it.
    if ((c & Verifier.TYPE_FLOW) != 0 && errors == null) {
      ClassNode cn = new ClassNode();
      // Stack map frames are skipped; ASM's analyzer computes each instruction's frame from the
      // code alone.
      new ClassReader(mutable.getRaw().classfile()).accept(cn, ClassReader.SKIP_FRAMES);
      for (MethodNode mn : (List<MethodNode>) cn.methods) {
        try {
          new Analyzer<BasicValue>(new BasicVerifier()).analyze(cn.name, mn);
        }
        catch (AnalyzerException | RuntimeException ex) {
          // Runtime failures are caught too, so one bad method becomes a problem and the remaining
          // methods are still analyzed.
          problem(c, "method " + mn.name + mn.desc + ": " + ex.getMessage());
        }
      }
    }
    return errors == null;
  }

  private void problem(int mask, String message) {
    VerifierException ex = new VerifierException(getDigClass().getName() + ": " + message);
    if ((mask & Verifier.WARN_ONLY) != 0) {
      if (warnings == null)
        warnings = new Vector();
      warnings.addElement(ex);
    }
    else {
      if (errors == null)
        errors = new Vector();
      errors.addElement(ex);
    }
  }

  /** The code of each method that has code. */
  public VerifierCode[] getCodes() {
    if (codes == null) {
      Vector v = new Vector();
      Dig.Methods methods = getDigClass().getMethods();
      for (int i = 0; i < methods.count(); i++) {
        Dig.Member m = methods.get(i);
        Dig.Attribute code = m.getAttributes().get("Code");
        if (code != null)
          v.addElement(new VerifierCode(m, this, code, getDigClass(), source));
      }
      codes = new VerifierCode[v.size()];
      v.copyInto(codes);
    }
    return codes;
  }

  /** Whether any code was rewritten. */
  public boolean isModified() {
    VerifierCode[] c = getCodes();
    for (int i = 0; i < c.length; i++)
      if (c[i].isModified())
        return true;
    return false;
  }

  /** Writes the class with its rewritten code, each keeping its code as compiled. */
  public void write(OutputStream out) throws IOException {
    VerifierCode[] c = getCodes();
    for (int i = 0; i < c.length; i++)
      if (c[i].isModified()) {
        Mutable.setData(c[i].member.getRaw(), c[i].codeAttr, c[i].attributeData());
        mutable.keepOriginalCode(c[i].member, c[i].original);
      }
    out.write(mutable.getRaw().classfile());
  }
}
