package oracle.aurora.vm;

/**
 * Opcode constants and two tables indexed by opcode, 0..255. Interface fields are implicitly
 * public static final, so the tables are built once and shared, though their elements stay
 * writable.
 */
public interface ByteCodes {

    //---------------------------------------------------------------------
    // non-standard opcodes Aurora uses:
    int joe_bc_invokepop     	= 0xed ; int joe_bc_invokepop_w   	= 0xee;
    /**
     * These values are also the indexes used in both tables below: 0xed is 237, 0xf3 is 243 and
     * 0xff is 255. Changing one means moving its entries in both tables.
     */
    int joe_bc_getfieldu2   	= 0xef ; int joe_bc_single_step   	= 0xf0;
    int joe_bc_invokevirtualq   = 0xf1 ; int joe_bc_throwverify  	= 0xf2;
    int	joe_bc_throwincompatiblechange=0xf3;

    // throwincompatiblechange error constants
    int incompatiblechange_plain = 0;
    /**
     * The constants run 0..5, so they fit in one byte. throwincompatiblechange has length 2, which
     * leaves one operand byte.
     */
    int incompatiblechange_abstractmethod = 1;
    int incompatiblechange_illegalaccess = 2;
    int incompatiblechange_instantiation = 3;
    int incompatiblechange_nosuchfield = 4;
    int incompatiblechange_nosuchmethod = 5;

    /**
     * The sized field opcodes all have length 3, one opcode byte plus a two-byte operand, like the
     * standard getfield and putfield.
     */
    int joe_bc_putfield_ref     = 0xf4; int joe_bc_putfield1	= 0xf5;
    int joe_bc_putfield2    	= 0xf6; int joe_bc_putfield4   	= 0xf7;
    int joe_bc_putfield8     	= 0xf8; int joe_bc_getfield_ref   	= 0xf9;
    int joe_bc_getfield1     	= 0xfa; int joe_bc_getfield2   	= 0xfb;
    int joe_bc_getfield4     	= 0xfc; int joe_bc_getfield8   	= 0xfd;
    int joe_bc_invokerecursive  = 0xfe; int joe_bc_halt    	= 0xff;

    // number of bytes used for bytecode plus parameters
    // (99 marks the switches, -1 opcodes without a length)
    public int[] opcLengths = initOpcLengths();

    /**
     * Each length counts the opcode byte itself: sipush is 1+2 = 3 and invokeinterface is 1+2+1+1
     * = 5 (index, count, zero byte). multianewarray is 1+2+1 = 4 and goto_w is 1+4 = 5. The
     * switches get 99 because their length depends on alignment padding and case count, so callers
     * must compute it rather than add 99.
     */
    static int[] initOpcLengths() {
	// Index with the unsigned opcode, b & 0xff, because a raw negative byte throws
	// ArrayIndexOutOfBoundsException. Entries never assigned, such as 186 and 196, stay 0, which
	// differs from the -1 marker.
	final int[] tmpOpcLengths = new int[256];

	 /* nop */  tmpOpcLengths[0] = 1;   /* aconst_null */ tmpOpcLengths[1] = 1;    /* iconst_m1 */ tmpOpcLengths[2] = 1;
	 /* iconst_0 */tmpOpcLengths[3] = 1;  /* iconst_1 */ tmpOpcLengths[4] = 1;    /* iconst_2 */ tmpOpcLengths[5] = 1;
	 /* iconst_3 */ tmpOpcLengths[6] = 1;   /* iconst_4 */ tmpOpcLengths[7] = 1;    /* iconst_5 */ tmpOpcLengths[8] = 1;
	 /* lconst_0 */ tmpOpcLengths[9] = 1;  /* lconst_1 */ tmpOpcLengths[10] = 1;    /* fconst_0 */ tmpOpcLengths[11] = 1;
	/* fconst_1 */ tmpOpcLengths[12] = 1;  /* fconst_2 */ tmpOpcLengths[13] = 1;    /* dconst_0 */ tmpOpcLengths[14] = 1;
	/* dconst_1 */ tmpOpcLengths[15] = 1;  /* bipush */   tmpOpcLengths[16] = 2;  /* sipush */   tmpOpcLengths[17] = 3;
	  /* ldc */ tmpOpcLengths[18] = 2;  /* ldc_w */    tmpOpcLengths[19] = 3;
	 /* ldc2_w */   tmpOpcLengths[20] = 3;  /* iload */   tmpOpcLengths[21] = 2;  /* lload */   tmpOpcLengths[22] = 2;
	/* fload */ tmpOpcLengths[23] = 2;  /* dload */   tmpOpcLengths[24] = 2;  /* aload */   tmpOpcLengths[25] = 2;
	/* iload_0 */  tmpOpcLengths[26] = 1; /* iload_1 */  tmpOpcLengths[27] = 1; /* iload_2 */  tmpOpcLengths[28] = 1;
	/* iload_3 */   tmpOpcLengths[29] = 1;/* lload_0 */  tmpOpcLengths[30] = 1;  /* lload_1 */   tmpOpcLengths[31] = 1;
	/* lload_2 */  tmpOpcLengths[32] = 1; /* lload_3 */  tmpOpcLengths[33] = 1;/* fload_0 */  tmpOpcLengths[34] = 1;
	/* fload_1 */ tmpOpcLengths[35] = 1; /* fload_2 */  tmpOpcLengths[36] = 1; /* fload_3 */  tmpOpcLengths[37] = 1;
	/* dload_0 */ tmpOpcLengths[38] = 1; /* dload_1 */  tmpOpcLengths[39] = 1; /* dload_2 */  tmpOpcLengths[40] = 1;
	/* dload_3 */   tmpOpcLengths[41] = 1;/* aload_0 */  tmpOpcLengths[42] = 1;  /* aload_1 */   tmpOpcLengths[43] = 1;
	/* aload_2 */  tmpOpcLengths[44] = 1; /* aload_3 */  tmpOpcLengths[45] = 1; /* iaload */   tmpOpcLengths[46] = 1;
	/* laload */  tmpOpcLengths[47] = 1; /* faload */  tmpOpcLengths[48] = 1; /* daload */ tmpOpcLengths[49] = 1;
	/* aaload */ tmpOpcLengths[50] = 1; /* baload */   tmpOpcLengths[51] = 1;/* caload */  tmpOpcLengths[52] = 1;
	 /* saload */   tmpOpcLengths[53] = 1; /* istore */  tmpOpcLengths[54] = 2;  /* lstore */  tmpOpcLengths[55] = 2;
	/* fstore */ tmpOpcLengths[56] = 2;  /* dstore */  tmpOpcLengths[57] = 2;  /* astore */ tmpOpcLengths[58] = 2;
	/* istore_0 */ tmpOpcLengths[59] = 1;/* istore_1 */ tmpOpcLengths[60] = 1; /* istore_2 */ tmpOpcLengths[61] = 1;
	/* istore_3 */  tmpOpcLengths[62] = 1;/* lstore_0 */ tmpOpcLengths[63] = 1;  /* lstore_1 */  tmpOpcLengths[64] = 1;
	/* lstore_2 */ tmpOpcLengths[65] = 1;/* lstore_3 */ tmpOpcLengths[66] = 1;/* fstore_0 */ tmpOpcLengths[67] = 1;
	/* fstore_1 */ tmpOpcLengths[68] = 1;/* fstore_2 */ tmpOpcLengths[69] = 1; /* fstore_3 */ tmpOpcLengths[70] = 1;
	/* dstore_0 */ tmpOpcLengths[71] = 1;/* dstore_1 */ tmpOpcLengths[72] = 1; /* dstore_2 */ tmpOpcLengths[73] = 1;
	/* dstore_3 */  tmpOpcLengths[74] = 1;/* astore_0 */ tmpOpcLengths[75] = 1;  /* astore_1 */  tmpOpcLengths[76] = 1;
	/* astore_2 */ tmpOpcLengths[77] = 1;/* astore_3 */ tmpOpcLengths[78] = 1;/* iastore */  tmpOpcLengths[79] = 1;
	/* lastore */ tmpOpcLengths[80] = 1;/* fastore */ tmpOpcLengths[81] = 1; /* dastore */tmpOpcLengths[82] = 1;
	/* aastore */tmpOpcLengths[83] = 1; /* bastore */ tmpOpcLengths[84] = 1; /* castore */ tmpOpcLengths[85] = 1;
	 /* sastore */ tmpOpcLengths[86] = 1; /* pop */  tmpOpcLengths[87] = 1;  /* pop2 */  tmpOpcLengths[88] = 1;
	/* dup */    tmpOpcLengths[89] = 1; /* dup_x1 */ tmpOpcLengths[90] = 1; /* dup_x2 */     tmpOpcLengths[91] = 1;
	 /* dup2 */    tmpOpcLengths[92] = 1; /* dup2_x1 */ tmpOpcLengths[93] = 1; /* dup2_x2 */  tmpOpcLengths[94] = 1;
	/* swap */   tmpOpcLengths[95] = 1; /* iadd */   tmpOpcLengths[96] = 1; /* ladd */     tmpOpcLengths[97] = 1;
	 /* fadd */   tmpOpcLengths[98] = 1; /* dadd */  tmpOpcLengths[99] = 1;  /* isub */  tmpOpcLengths[100] = 1;
	/* lsub */  tmpOpcLengths[101] = 1; /* fsub */tmpOpcLengths[102] = 1; /* dsub */ tmpOpcLengths[103] = 1;
	/* imul */ tmpOpcLengths[104] = 1; /* lmul */ tmpOpcLengths[105] = 1; /* fmul */tmpOpcLengths[106] = 1;
	/* dmul */ tmpOpcLengths[107] = 1; /* idiv */ tmpOpcLengths[108] = 1;/* ldiv */ tmpOpcLengths[109] = 1;
	/* fdiv */  tmpOpcLengths[110] = 1;/* ddiv */ tmpOpcLengths[111] = 1;/* irem */tmpOpcLengths[112] = 1;
	/* lrem */ tmpOpcLengths[113] = 1;/* frem */ tmpOpcLengths[114] = 1; /* drem */ tmpOpcLengths[115] = 1;
	/* ineg */tmpOpcLengths[116] = 1; /* lneg */ tmpOpcLengths[117] = 1; /* fneg */ tmpOpcLengths[118] = 1;
	 /* dneg */ tmpOpcLengths[119] = 1; /* ishl */tmpOpcLengths[120] = 1; /* lshl */ tmpOpcLengths[121] = 1;
	 /* ishr */ tmpOpcLengths[122] = 1; /* lshr */tmpOpcLengths[123] = 1; /* iushr */tmpOpcLengths[124] = 1;
	/* lushr */   tmpOpcLengths[125] = 1; /* iand */  tmpOpcLengths[126] = 1;  /* land */     tmpOpcLengths[127] = 1;
	 /* ior */   tmpOpcLengths[128] = 1; /* lor */ tmpOpcLengths[129] = 1;  /* ixor */    tmpOpcLengths[130] = 1;
	 /* lxor */    tmpOpcLengths[131] = 1; /* iinc */  tmpOpcLengths[132] = 3;  /* i2l */   tmpOpcLengths[133] = 1;
	/* i2f */  tmpOpcLengths[134] = 1; /* i2d */ tmpOpcLengths[135] = 1;  /* l2i */   tmpOpcLengths[136] = 1;
	/* l2f */  tmpOpcLengths[137] = 1; /* l2d */ tmpOpcLengths[138] = 1;  /* f2i */   tmpOpcLengths[139] = 1;
	 /* f2l */  tmpOpcLengths[140] = 1; /* f2d */ tmpOpcLengths[141] = 1;  /* d2i */  tmpOpcLengths[142] = 1;
	/* d2l */   tmpOpcLengths[143] = 1; /* d2f */tmpOpcLengths[144] = 1; /* i2b */ tmpOpcLengths[145] = 1;
	/* i2c */  tmpOpcLengths[146] = 1; /* i2s */ tmpOpcLengths[147] = 1;  /* lcmp */  tmpOpcLengths[148] = 1;
	 /* fcmpl */ tmpOpcLengths[149] = 1;/* fcmpg */tmpOpcLengths[150] = 1;/* dcmpl */tmpOpcLengths[151] = 1;
	/* dcmpg */  tmpOpcLengths[152] = 1; /* ifeq */tmpOpcLengths[153] = 3; /* ifne */ tmpOpcLengths[154] = 3;
	 /* iflt */tmpOpcLengths[155] = 3;   /* ifge */tmpOpcLengths[156] = 3;/* ifgt */tmpOpcLengths[157] = 3;
	/* ifle */ tmpOpcLengths[158] = 3; /* if_icmpeq */   tmpOpcLengths[159] = 3; /* if_icmpne */tmpOpcLengths[160] = 3;
	 /* if_icmplt */tmpOpcLengths[161] = 3; /* if_icmpge */tmpOpcLengths[162] = 3; /* if_icmpgt */ tmpOpcLengths[163] = 3;
	/* if_icmple */ tmpOpcLengths[164] = 3; /* if_acmpeq */  tmpOpcLengths[165] = 3;  /* if_acmpne */tmpOpcLengths[166] = 3;
	 /* goto */ tmpOpcLengths[167] = 3;  /* jsr */ tmpOpcLengths[168] = 3;/* ret */tmpOpcLengths[169] = 2;
	/* tableswitch */    tmpOpcLengths[170] = 99;/* lookupswitch */tmpOpcLengths[171] = 99;
	/* ireturn */  tmpOpcLengths[172] = 1;/* lreturn */  tmpOpcLengths[173] = 1;/* freturn */ tmpOpcLengths[174] = 1;
	/* dreturn */ tmpOpcLengths[175] = 1;/* areturn */tmpOpcLengths[176] = 1; /* return */     tmpOpcLengths[177] = 1;
	/* getstatic */ tmpOpcLengths[178] = 3; /* putstatic */ tmpOpcLengths[179] = 3;/* getfield */tmpOpcLengths[180] = 3;
	 /* putfield */ tmpOpcLengths[181] = 3;  /* invokevirtual */ tmpOpcLengths[182] = 3;
	/* invokespecial */  tmpOpcLengths[183] = 3;/* invokestatic */tmpOpcLengths[184] = 3;
	/* invokeinterface */tmpOpcLengths[185] = 5;        /* new */tmpOpcLengths[187] = 3;
	/* newarray */tmpOpcLengths[188] = 2;     /* anewarray */       tmpOpcLengths[189] = 3;
	 /* arraylength */tmpOpcLengths[190] = 1;/* athrow */       tmpOpcLengths[191] = 1;
	 /* checkcast */    tmpOpcLengths[192] = 3;    /* instanceof */    tmpOpcLengths[193] = 3;
	/* monitorenter */   tmpOpcLengths[194] = 1;  /* monitorexit */     tmpOpcLengths[195] = 1;
	/* multianewarray */    tmpOpcLengths[197] = 4;  /* ifnull */ tmpOpcLengths[198] = 3;
	 /* ifnonnull */  tmpOpcLengths[199] = 3; /* goto_w */             tmpOpcLengths[200] = 5;
	/* jsr_w */     tmpOpcLengths[201] = 5;  /* breakpoint */         tmpOpcLengths[202] = 1;

	// opcodes 203..236 have no length, except 209
	for (int i = 203; i<237; i++) tmpOpcLengths[i] = -1;
	// This must follow the loop, which would otherwise overwrite it with -1. 209 is the only
	// opcode in 203..236 with a length.
	tmpOpcLengths[209] = 3;

	/* invokepop */  tmpOpcLengths[237] = 2; /* invokepop_w */           tmpOpcLengths[238] = 3;
	/* getfieldu2 */ tmpOpcLengths[239] = 3;/* single_step */            tmpOpcLengths[240] = 1;
	 /* invokevirtualq */ tmpOpcLengths[241] = 3;  /* throwverify */        tmpOpcLengths[242] = 1;
	/* throwincompatiblechange */ tmpOpcLengths[243] = 2; /* putfield_ref */  tmpOpcLengths[244] = 3;
	/* putfield1 */  tmpOpcLengths[245] = 3;  /* putfield2 */         tmpOpcLengths[246] = 3;/* putfield4 */ tmpOpcLengths[247] = 3;
	/* putfield8 */  tmpOpcLengths[248] = 3;/* getfield_ref */          tmpOpcLengths[249] = 3;  /* getfield1 */tmpOpcLengths[250] = 3;
	/* getfield2 */ tmpOpcLengths[251] = 3; /* getfield4 */             tmpOpcLengths[252] = 3; /* getfield8 */ tmpOpcLengths[253] = 3;
	/* invokerecursive */ tmpOpcLengths[254] = 1;/* halt */ tmpOpcLengths[255] = 1;

	return(tmpOpcLengths);
    }

    // opcodes the VM treats as invokes
    public boolean[] opcInvokes = initOpcInvokes();

    /**
     * Besides the invoke opcodes, ldc, field access, object and array creation and the type checks
     * are marked. The non-standard single_step, throwverify, throwincompatiblechange and halt stay
     * false.
     */
    static boolean[] initOpcInvokes() {
	final boolean[] tmpOpcInvokes = new boolean[256];    // default all false

	/* ldc */             tmpOpcInvokes[18] = true; /* ldc_w */           tmpOpcInvokes[19] = true;
	/* getstatic */       tmpOpcInvokes[178] = true;/* putstatic */       tmpOpcInvokes[179] = true;
	/* getfield */        tmpOpcInvokes[180] = true;/* putfield */        tmpOpcInvokes[181] = true;
	/* invokevirtual */   tmpOpcInvokes[182] = true;/* invokespecial */   tmpOpcInvokes[183] = true;
	/* invokestatic */    tmpOpcInvokes[184] = true;/* invokeinterface */ tmpOpcInvokes[185] = true;
	/* unused */          tmpOpcInvokes[186] = true;/* new */             tmpOpcInvokes[187] = true;
	/* anewarray */       tmpOpcInvokes[189] = true;/* checkcast */       tmpOpcInvokes[192] = true;
	/* instanceof */      tmpOpcInvokes[193] = true;/* multianewarray */  tmpOpcInvokes[197] = true;

	// opcodes 203..236, except 209
	for (int i = 203; i<237; i++) if (i != 209) tmpOpcInvokes[i] = true;

	/* invokepop */         tmpOpcInvokes[237]=true;/* invokepop_w */     tmpOpcInvokes[238]=true;
	/* getfieldu2 */        tmpOpcInvokes[239]=true;/* invokevirtualq */  tmpOpcInvokes[241]=true;
	/* putfield_ref */      tmpOpcInvokes[244]=true;
	/* putfield1 */         tmpOpcInvokes[245]=true;/* putfield2 */       tmpOpcInvokes[246]=true;
	/* putfield4 */         tmpOpcInvokes[247]=true;/* putfield8 */       tmpOpcInvokes[248]=true;
	/* getfield_ref */      tmpOpcInvokes[249]=true;/* getfield1 */       tmpOpcInvokes[250]=true;
	/* getfield2 */         tmpOpcInvokes[251]=true;/* getfield4 */       tmpOpcInvokes[252]=true;
	/* getfield8 */         tmpOpcInvokes[253]=true;/* invokerecursive */ tmpOpcInvokes[254]=true;

	return(tmpOpcInvokes);
    }


}
