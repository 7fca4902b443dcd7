package oracle.aurora.classverifier;

import oracle.aurora.vm.ByteCodes;

/**
 * One instruction of a method's code, in a list that ends with an empty instruction (opcode -1,
 * length 0) at the end of the code.
 */
public class OpData {
  private final VerifierCode code;
  final int pc;
  private final int length;
  OpData next;

  OpData(VerifierCode code, int pc, int length) {
    this.code = code;
    this.pc = pc;
    this.length = length;
  }

  public int getOpcode() {
    return length == 0 ? -1 : at(0);
  }

  public int getLength() {
    return length;
  }

  public OpData getNext() {
    return next;
  }

  /** The byte at offset i of the instruction, 0-255. */
  public int at(int i) {
    return code.bytes[pc + i] & 0xff;
  }

  /**
   * The constant pool index of an instruction that names a constant, the local variable of one
   * that names a local; -1 for others.
   */
  public int getIndex() {
    int op = getOpcode();
    if (op == 196)                                   // wide
      return (at(2) << 8) | at(3);
    if (op == 18)                                    // ldc
      return at(1);
    if ((op >= 21 && op <= 25) || (op >= 54 && op <= 58) || op == 169 || op == 132)
      return at(1);                                  // loads, stores, ret, iinc
    if (op == 19 || op == 20 || (op >= 178 && op <= 187) || op == 189 || op == 192
        || op == 193 || op == 197)
      return (at(1) << 8) | at(2);
    return -1;
  }

  /** The instruction's length at pc of code, from the VM's opcode lengths. */
  static int length(byte[] code, int pc) {
    int op = code[pc] & 0xff;
    int len = ByteCodes.opcLengths[op];
    if (op == 196)                                   // wide: iinc has two more operand bytes
      return (code[pc + 1] & 0xff) == 132 ? 6 : 4;
    if (op == 170 || op == 171) {                    // tableswitch, lookupswitch
      int p = (pc + 4) & ~3;
      if (op == 170)
        return p + 12 + 4 * (int4(code, p + 8) - int4(code, p + 4) + 1) - pc;
      return p + 8 + 8 * int4(code, p + 4) - pc;
    }
    return len;
  }

  private static int int4(byte[] b, int p) {
    return ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
  }
}
