package oracle.aurora.classverifier;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import oracle.aurora.compiler.ExternalEntity;
import oracle.aurora.util.classfile.Dig;
import oracle.aurora.util.classfile.Raw;

/**
 * The code of one method, as instructions that may be replaced by others of the same length.
 */
public class VerifierCode {
  final Dig.Member member;
  final Dig.Attribute codeAttr;
  private final Dig.Class digClass;
  private final Dig.Code code;
  /** The code as it is now; replace writes into it. */
  final byte[] bytes;
  final byte[] original;
  private OpData first;

  public VerifierCode(Dig.Member member, VerifierClass vc, Dig.Attribute codeAttr,
                      Dig.Class digClass, ExternalEntity source) {
    this.member = member;
    this.codeAttr = codeAttr;
    this.digClass = digClass;
    this.code = digClass.makeCode(codeAttr);
    this.bytes = code.getBytecodes();
    this.original = bytes.clone();
  }

  public Dig.ConstantPool getPool() {
    return digClass.getConstants();
  }

  public OpData first() {
    if (first == null) {
      OpData last = null;
      for (int pc = 0; ; ) {
        int len = pc < bytes.length ? Math.max(OpData.length(bytes, pc), 0) : 0;
        OpData op = new OpData(this, pc, len);
        if (last == null)
          first = op;
        else
          last.next = op;
        last = op;
        if (len == 0)
          break;
        pc += len;
      }
    }
    return first;
  }

  /** Puts newBytes, which must have the instruction's length, in place of op. */
  public void replace(OpData op, byte[] newBytes) {
    if (newBytes.length != op.getLength())
      throw new IllegalArgumentException("replacement of " + newBytes.length
                                         + " bytes for an instruction of " + op.getLength());
    System.arraycopy(newBytes, 0, bytes, op.pc, newBytes.length);
  }

  /** Drops the instruction list, which first() builds again. */
  public void resetAnalysis() {
    first = null;
  }

  boolean isModified() {
    return !Arrays.equals(bytes, original);
  }

  /** The Code attribute's data with the code as it is now. */
  byte[] attributeData() throws IOException {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    DataOutputStream dout = new DataOutputStream(bout);
    code.getRaw().write(new Raw.RawOutput(dout));
    dout.flush();
    return bout.toByteArray();
  }
}
