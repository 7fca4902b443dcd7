/*
 * Stand-in for the JDK compiler's opcode constants (sun.tools.java.RuntimeConstants, gone with
 * rmic in JDK 15): the JVM's opcode numbers, as the JVM specification gives them.
 */
package sun.tools.java;

/**
 * Only some opcodes have constants here: idiv, ldiv, irem, lrem, iinc, saload and lastore, among
 * others, are absent. The JDK interface named an opc_ constant for every opcode, so code using any
 * absent one does not compile against this stub.
 */
public interface RuntimeConstants {
    int opc_nop = 0; int opc_aconst_null = 1; int opc_iconst_m1 = 2; int opc_iconst_0 = 3;
    int opc_iconst_1 = 4; int opc_iconst_2 = 5; int opc_iconst_3 = 6; int opc_iconst_4 = 7;
    int opc_iconst_5 = 8; int opc_lconst_0 = 9; int opc_lconst_1 = 10; int opc_fconst_0 = 11;
    int opc_fconst_1 = 12; int opc_fconst_2 = 13; int opc_dconst_0 = 14; int opc_dconst_1 = 15;
    int opc_bipush = 16; int opc_sipush = 17; int opc_iload = 21; int opc_lload = 22;
    int opc_fload = 23; int opc_dload = 24; int opc_aload = 25; int opc_iload_0 = 26;
    int opc_iload_1 = 27; int opc_iload_2 = 28; int opc_iload_3 = 29; int opc_lload_0 = 30;
    int opc_lload_1 = 31; int opc_lload_2 = 32; int opc_lload_3 = 33; int opc_fload_0 = 34;
    int opc_fload_1 = 35; int opc_fload_2 = 36; int opc_fload_3 = 37; int opc_dload_0 = 38;
    int opc_dload_1 = 39; int opc_dload_2 = 40; int opc_dload_3 = 41; int opc_aload_0 = 42;
    int opc_aload_1 = 43; int opc_aload_2 = 44; int opc_aload_3 = 45; int opc_iaload = 46;
    int opc_laload = 47; int opc_faload = 48; int opc_daload = 49; int opc_aaload = 50;
    int opc_baload = 51; int opc_caload = 52; int opc_iastore = 79; int opc_fastore = 81;
    int opc_dastore = 82; int opc_aastore = 83; int opc_bastore = 84; int opc_castore = 85;
    int opc_sastore = 86; int opc_pop = 87; int opc_pop2 = 88; int opc_iadd = 96;
    int opc_ladd = 97; int opc_fadd = 98; int opc_dadd = 99; int opc_isub = 100;
    int opc_lsub = 101; int opc_fsub = 102; int opc_dsub = 103; int opc_imul = 104;
    int opc_lmul = 105; int opc_fmul = 106; int opc_dmul = 107; int opc_fdiv = 110;
    int opc_ddiv = 111; int opc_frem = 114; int opc_drem = 115; int opc_ineg = 116;
    int opc_lneg = 117; int opc_fneg = 118; int opc_dneg = 119; int opc_ishl = 120;
    int opc_lshl = 121; int opc_ishr = 122; int opc_lshr = 123; int opc_iushr = 124;
    int opc_lushr = 125; int opc_iand = 126; int opc_land = 127; int opc_ior = 128;
    int opc_lor = 129; int opc_ixor = 130; int opc_lxor = 131; int opc_i2l = 133;
    int opc_i2f = 134; int opc_i2d = 135; int opc_l2i = 136; int opc_l2f = 137;
    int opc_l2d = 138; int opc_f2i = 139; int opc_f2l = 140; int opc_f2d = 141;
    int opc_d2i = 142; int opc_d2l = 143; int opc_d2f = 144; int opc_i2b = 145;
    int opc_i2c = 146; int opc_i2s = 147; int opc_lcmp = 148; int opc_fcmpl = 149;
    int opc_fcmpg = 150; int opc_dcmpl = 151; int opc_dcmpg = 152; int opc_ireturn = 172;
    int opc_lreturn = 173; int opc_freturn = 174; int opc_dreturn = 175; int opc_areturn = 176;
    int opc_return = 177; int opc_getfield = 180; int opc_putfield = 181; int opc_invokevirtual = 182;
    int opc_invokestatic = 184; int opc_arraylength = 190;
}
