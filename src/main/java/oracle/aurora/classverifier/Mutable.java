package oracle.aurora.classverifier;

import oracle.aurora.util.classfile.Dig;
import oracle.aurora.util.classfile.Raw;

/**
 * A class file that the verifier changes: the VM's rewritten code of a method keeps the method's
 * code as compiled in a method attribute of the VM, which stripAurora puts back.
 */
public class Mutable extends Dig {
  /** The VM's method attribute with the code as compiled. */
  static final String ORIGINAL_CODE = "OriginalCode";

  public Mutable(Raw.Class raw) {
    super(raw);
  }

  /** Keeps original as the compiled code of method m. */
  void keepOriginalCode(Dig.Member m, byte[] original) {
    Raw.Member raw = m.getRaw();
    Raw.Attribute a = new Raw.Attribute();
    a.nameIndex = utf8(ORIGINAL_CODE);
    a.length = original.length;
    a.data = original;
    Raw.Attribute[] attributes = new Raw.Attribute[raw.attributeCount + 1];
    System.arraycopy(raw.attributes, 0, attributes, 0, raw.attributeCount);
    attributes[raw.attributeCount] = a;
    raw.attributes = attributes;
    raw.attributeCount++;
  }

  /**
   * Takes the VM's parts out of the class: each method whose code the VM rewrote gets its
   * compiled code back. True if there were any.
   */
  public boolean stripAurora() throws java.io.IOException {
    boolean stripped = false;
    Raw.Member[] methods = getRaw().methods;
    for (int i = 0; i < getRaw().methodCount; i++) {
      Raw.Member raw = methods[i];
      Dig.Member m = new Member(raw);
      Dig.Attribute kept = m.getAttributes().get(ORIGINAL_CODE);
      Dig.Attribute code = m.getAttributes().get("Code");
      if (kept == null)
        continue;
      if (code != null) {
        VerifierCode vcode = new VerifierCode(m, null, code, getClazz(), null);
        System.arraycopy(kept.getData(), 0, vcode.bytes, 0, vcode.bytes.length);
        setData(raw, code, vcode.attributeData());
      }
      Raw.Attribute[] attributes = new Raw.Attribute[raw.attributeCount - 1];
      for (int x = 0, y = 0; x < raw.attributeCount; x++)
        if (!ORIGINAL_CODE.equals(getName(raw.attributes[x])))
          attributes[y++] = raw.attributes[x];
      raw.attributes = attributes;
      raw.attributeCount--;
      stripped = true;
    }
    return stripped;
  }

  /** Gives the attribute att of member raw the data. */
  static void setData(Raw.Member raw, Dig.Attribute att, byte[] data) {
    for (int x = 0; x < raw.attributeCount; x++)
      if (raw.attributes[x].data == att.getData()) {
        raw.attributes[x].data = data;
        raw.attributes[x].length = data.length;
      }
  }

  /** The pool index of the UTF8 constant s, added if the pool lacks it. */
  private int utf8(String s) {
    Raw.Class raw = getRaw();
    int x = getClazz().getConstants().find(s);
    if (x < raw.constantPool.length)
      return x;
    Raw.Constant c = new Raw.Constant();
    c.tag = CONSTANT_UTF8;
    c.info = s;
    Raw.Constant[] pool = new Raw.Constant[raw.poolCount + 1];
    System.arraycopy(raw.constantPool, 0, pool, 0, raw.poolCount);
    pool[raw.poolCount] = c;
    raw.constantPool = pool;
    return raw.poolCount++;
  }
}
