/*
 * Checks the compiler's work on stored objects: source intake finds the top-level class names in a
 * text and gives it back as UTF-8, and stored options change both the compile options and how
 * intake decodes bytes. Resolving a source compiles it and records errors per handle, and
 * resolving a class verifies it, keeping a rewritten code image beside the untouched one. Storing
 * and dropping pass checks on profile contents, restricted packages and the MD5 table. Class files
 * are generated with ASM so each test controls the exact bytecode it inspects.
 */
package oracle.aurora.rdbms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import oracle.OracleRaw;
import oracle.OracleString;
import oracle.aurora.util.classfile.Dig;
import oracle.aurora.util.classfile.Raw;
import oracle.jdbc.driver.OracleDriver;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import standin.kernel.Store;

class CompilerTest {

    /**
     * kind selects how the bytes are decoded; the result is true when the text parsed.
     */
    private static boolean create(String name, int kind, byte[] bits) {
        return Compiler.createSource(new OracleString(name), 1, kind, new OracleRaw(bits));
    }

    @Test
    void sourceIntakeNamesTheTopLevelClassesAndGivesUtf8() {
        // The scanner must see past an annotation holding a string, a comment with a non-ASCII
        // letter, a class literal and a string holding a closing brace, finding only A and B.
        String text = "package p.q;\n@Deprecated(since = \"x\") // \u00e9\npublic class A { Class c = A.class; }\nclass B { String s = \"}\"; }\n";
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        assertTrue(create("p/q/A", Compiler.UTF8, utf8));
        assertEquals(2, Compiler.getParseCount());
        // Each name is the package path joined to the class name, one per call, with null after
        // the last.
        assertEquals("p/q/A", new String(Compiler.getNextName().getOracleBytes(), StandardCharsets.UTF_8));
        assertEquals("p/q/B", new String(Compiler.getNextName().getOracleBytes(), StandardCharsets.UTF_8));
        assertNull(Compiler.getNextName());
        assertArrayEquals(utf8, Compiler.getSource().getOracleBytes());

        assertTrue(create("p/q/A", Compiler.DB_CHAR, utf8));   // the database character set is AL32UTF8
        assertArrayEquals(utf8, Compiler.getSource().getOracleBytes());

        assertFalse(create("C", Compiler.UTF8, "public class C { void m() { \n".getBytes(StandardCharsets.UTF_8)));
        assertEquals("C.java:2: reached end of file while parsing: '}' expected", Compiler.getNextError().toString());
        assertNull(Compiler.getNextError());
    }

    @Test
    void storedOptionsChangeWhatCompileAndIntakePass() throws Exception {
        // compileOptions is private, so it is reached by reflection; it takes the slashed name
        // while options are set with dots.
        Method options = Compiler.class.getDeclaredMethod("compileOptions", String.class, boolean.class);
        options.setAccessible(true);
        CompilerOptions.set("t.comp.D", "debug", true);
        CompilerOptions.set("t.comp.D", "online", true);
        List<String> on = Arrays.asList((String[]) options.invoke(null, "t/comp/D", true));
        assertTrue(on.contains("-g") && on.contains("-sqlj.url=jdbc:oracle:kprb:@"), on.toString());
        CompilerOptions.reset("t.comp.D", "debug");
        CompilerOptions.reset("t.comp.D", "online");
        List<String> off = Arrays.asList((String[]) options.invoke(null, "t/comp/D", true));
        assertFalse(off.contains("-g") || off.contains("-sqlj.url=jdbc:oracle:kprb:@"), off.toString());

        CompilerOptions.set("t.comp.E", "encoding", "ISO-8859-1");
        // With the encoding option, the BINARY bytes are decoded as ISO-8859-1, and getSource
        // gives them back as UTF-8, so the é survives as one character.
        assertTrue(create("t/comp/E", Compiler.BINARY, "class E { char c = '\u00e9'; }".getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals("class E { char c = '\u00e9'; }", new String(Compiler.getSource().getOracleBytes(), StandardCharsets.UTF_8));
        CompilerOptions.reset("t.comp.E", "encoding");
    }

    /** t/kc/Counter: run() makes one, calls bump() twice and gives count; with broken, a method pop() pops an empty stack. */
    private static byte[] counter(String name, boolean broken) {
        ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        w.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null);
        // The field starts at 0, so after two bumps run returns 2.
        w.visitField(0, "count", "I", null, null);
        MethodVisitor m = w.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        m.visitVarInsn(Opcodes.ALOAD, 0);
        m.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        m.visitInsn(Opcodes.RETURN);
        m.visitMaxs(0, 0);
        m = w.visitMethod(0, "bump", "()V", null, null);
        m.visitVarInsn(Opcodes.ALOAD, 0);
        // DUP leaves one reference for GETFIELD and one for PUTFIELD, so the sequence adds 1 to
        // this.count.
        m.visitInsn(Opcodes.DUP);
        m.visitFieldInsn(Opcodes.GETFIELD, name, "count", "I");
        m.visitInsn(Opcodes.ICONST_1);
        m.visitInsn(Opcodes.IADD);
        m.visitFieldInsn(Opcodes.PUTFIELD, name, "count", "I");
        m.visitInsn(Opcodes.RETURN);
        m.visitMaxs(0, 0);
        m = w.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "run", "()I", null, null);
        m.visitTypeInsn(Opcodes.NEW, name);
        m.visitInsn(Opcodes.DUP);
        m.visitMethodInsn(Opcodes.INVOKESPECIAL, name, "<init>", "()V", false);
        m.visitInsn(Opcodes.DUP);
        m.visitMethodInsn(Opcodes.INVOKEVIRTUAL, name, "bump", "()V", false);
        m.visitInsn(Opcodes.DUP);
        m.visitMethodInsn(Opcodes.INVOKEVIRTUAL, name, "bump", "()V", false);
        m.visitFieldInsn(Opcodes.GETFIELD, name, "count", "I");
        m.visitInsn(Opcodes.IRETURN);
        m.visitMaxs(0, 0);
        if (broken) {
            m = w.visitMethod(Opcodes.ACC_STATIC, "pop", "()V", null, null);
            // The stack is empty at POP, which is what the verifier reports for pop()V.
            m.visitInsn(Opcodes.POP);
            m.visitInsn(Opcodes.RETURN);
            m.visitMaxs(1, 0);
        }
        return w.toByteArray();
    }

    private static byte[] runCode(InputStream in) throws Exception {
        Dig.Methods ms = new Dig(new Raw.Class(in)).getClazz().getMethods();
        // The loop has no other exit, so the class must have a method named run, as both builders
        // here give it.
        for (int i = 0; ; i++) {
            if (ms.get(i).getName().equals("run")) {
                return ms.get(i).getAttributes().get("Code").getData();
            }
        }
    }

    @Test
    void resolvingAStoredSourceCompilesItAndItsClassesRun() throws Exception {
        SourceHandle good = SourceHandle.create("package t.kc;\npublic class Hello { public static String hi() { return \"hi \" + new Aide(); } }\n"
                                                + "class Aide { public String toString() { return \"aide\"; } }\n", "t/kc/Hello", null, null, false, true);
        // The source holds two top-level classes, so resolving derives both, and Hello can use
        // Aide.
        assertEquals(Handle.VALID, good.resolve());
        assertEquals(2, good.derivedClasses().length);
        Class<?> c = DbmsJava.classForNameAndSchema("t.kc.Hello", Schema.currentSchema());
        assertEquals("hi aide", c.getMethod("hi").invoke(null));

        SourceHandle bad = SourceHandle.create("package t.kc;\npublic class Wrong { int x = \"no\"; }\n", "t/kc/Wrong", null, null, false, true);
        assertEquals(Handle.INVALID, bad.resolve());
        // A failed compile derives no classes and stores the compiler's message as this handle's
        // errors, under an ERROR line naming the source.
        assertEquals(0, bad.derivedClasses().length);
        assertEquals(List.of("ERROR: Compilation of t/kc/Wrong failed\n"
                             + "t/kc/Wrong.java:2: incompatible types: java.lang.String cannot be converted to int"),
                     Store.errors(bad.index()));

        SourceHandle sqlj = SourceHandle.create("package t.kc;\npublic class Plain { public static String hi() { return \"plain\"; } }\n",
                                                "t/kc/Plain.sqlj", null, null, false, true);
        // A .sqlj source with no #sql clause compiles like plain Java.
        assertEquals(Handle.VALID, sqlj.resolve());
        c = DbmsJava.classForNameAndSchema("t.kc.Plain", Schema.currentSchema());
        assertEquals("plain", c.getMethod("hi").invoke(null));
        SourceHandle clause = SourceHandle.create("package t.kc;\nclass Clause { void m() { #sql { commit }; } }\n", "t/kc/Clause.sqlj", null, null, false, true);
        assertEquals(Handle.INVALID, clause.resolve());
        assertEquals(List.of("ERROR: Compilation of t/kc/Clause.sqlj failed\n"
                             + "t/kc/Clause.sqlj:2: #sql clauses are not supported by this translator\n"
                             + "t/kc/Clause.sqlj: SQLJ translation of t/kc/Clause.sqlj failed"),
                     Store.errors(clause.index()));
    }

    @Test
    void resolvingVerifiesAndKeepsTheRewrittenImageWhileTheClassRunsUntransformed() throws Exception {
        byte[] original = counter("t/kc/Counter", false);
        ClassHandle h = ClassHandle.create(original, null, null, false, false);
        assertEquals(Handle.VALID, h.resolve());
        assertEquals(List.of(), Store.errors(h.index()));
        byte[] stored = runCode(h.transformedInputStream());
        byte[] compiled = runCode(new ByteArrayInputStream(original));
        assertFalse(Arrays.equals(compiled, stored));
        // In run the first bump call is at code byte 8 (NEW 3 bytes, DUP, INVOKESPECIAL 3 bytes,
        // DUP), so with the 8 size bytes it sits at index 16; the stored image has another opcode
        // there.
        assertTrue(stored[16] != compiled[16] && stored[16] != (byte) Opcodes.INVOKEVIRTUAL, "quick call expected");
        assertArrayEquals(compiled, runCode(h.untransformedInputStream()));
        // The loaded class still runs as compiled and returns 2.
        Class<?> c = DbmsJava.classForNameAndSchema("t.kc.Counter", Schema.currentSchema());
        assertEquals(2, c.getMethod("run").invoke(null));

        ClassHandle broken = ClassHandle.create(counter("t/kc/Broken", true), null, null, false, false);
        String problem = "t.kc.Broken: method pop()V: Error at instruction 0: Cannot pop operand off an empty stack.";
        assertEquals(Handle.INVALID, broken.resolve());
        assertEquals(List.of("ERROR: " + problem), Store.errors(broken.index()));
        // The option for this class name turns the verifier failure into a WARNING, and resolving
        // then succeeds.
        CompilerOptions.set("t.kc.Broken", "verifier_warn_only", true);
        assertEquals(Handle.VALID, broken.resolve());
        assertEquals(List.of("WARNING: " + problem), Store.errors(broken.index()));
        CompilerOptions.reset("t.kc.Broken", "verifier_warn_only");
        // The controller returns 1 here and is set back to 1 in finally; while it is 0, the broken
        // class resolves with nothing stored.
        assertEquals(1, Compiler.sessionOptionController(0));
        try {
            assertEquals(Handle.VALID, broken.resolve());
            assertEquals(List.of(), Store.errors(broken.index()));
        } finally {
            Compiler.sessionOptionController(1);
        }
        // With the option reset and the controller restored, the class fails again.
        assertEquals(Handle.INVALID, broken.resolve());
    }

    /** t/kc/Inline: final count() reads a field, len(int[]) an array length, none(II) does nothing, ten() gives 10; run calls each. */
    private static byte[] inlined() {
        String name = "t/kc/Inline";
        ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        w.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null);
        w.visitField(0, "count", "I", null, null);
        // Each pair is a method name and its descriptor; all four methods are built final.
        String[][] calls = { { "count", "()I" }, { "len", "([I)I" }, { "none", "(II)V" }, { "ten", "()I" } };
        for (String[] c : calls) {
            MethodVisitor m = w.visitMethod(Opcodes.ACC_FINAL, c[0], c[1], null, null);
            if (c[0].equals("count")) {
                m.visitVarInsn(Opcodes.ALOAD, 0);
                m.visitFieldInsn(Opcodes.GETFIELD, name, "count", "I");
            } else if (c[0].equals("len")) {
                m.visitVarInsn(Opcodes.ALOAD, 1);
                m.visitInsn(Opcodes.ARRAYLENGTH);
            } else if (c[0].equals("ten")) {
                m.visitIntInsn(Opcodes.BIPUSH, 10);
            }
            // The descriptor's last letter picks the return: void methods use RETURN, the int ones
            // IRETURN.
            m.visitInsn(c[1].endsWith("V") ? Opcodes.RETURN : Opcodes.IRETURN);
            m.visitMaxs(0, 0);
        }
        MethodVisitor m = w.visitMethod(Opcodes.ACC_STATIC, "run", "(L" + name + ";)V", null, null);
        for (String[] c : calls) {            // the calls start at code byte 1, 7, 14 and 18
            m.visitVarInsn(Opcodes.ALOAD, 0);
            // len gets a null array and none gets 1 and 2, matching their descriptors.
            if (c[0].equals("len")) m.visitInsn(Opcodes.ACONST_NULL);
            if (c[0].equals("none")) { m.visitInsn(Opcodes.ICONST_1); m.visitInsn(Opcodes.ICONST_2); }
            m.visitMethodInsn(Opcodes.INVOKEVIRTUAL, name, c[0], c[1], false);
            // Int results are popped so the stack is empty between calls.
            if (!c[1].endsWith("V")) m.visitInsn(Opcodes.POP);
        }
        m.visitInsn(Opcodes.RETURN);
        m.visitMaxs(0, 0);
        return w.toByteArray();
    }

    @Test
    void resolvingInlinesSmallFinalMethodsWhenInliningIsOn() throws Exception {
        Method set = Class.forName("oracle.aurora.vm.ByteCodeOptimizer").getDeclaredMethod("setInliningEnabled", boolean.class);
        set.setAccessible(true);
        // The switch is static, so it is turned off again in finally for the other tests.
        set.invoke(null, true);
        try {
            ClassHandle h = ClassHandle.create(inlined(), null, null, false, false);
            assertEquals(Handle.VALID, h.resolve());
            byte[] stored = runCode(h.transformedInputStream());       // the code follows 8 bytes of sizes
            // Code byte 1 of the count call plus the 8 size bytes gives index 9.
            assertEquals((byte) 0xfc, stored[9]);                                    // quick getfield
            // The len call at code bytes 7 to 9 sits at indexes 15 to 17, where its three bytes
            // are replaced in place.
            assertArrayEquals(new byte[] { (byte) 0xbe, (byte) 0xed, (byte) 0x91 }, Arrays.copyOfRange(stored, 15, 18));
            // The none call, at code bytes 14 to 16, sits at indexes 22 to 24.
            assertArrayEquals(new byte[] { (byte) 0xee, (byte) 0x80, 3 }, Arrays.copyOfRange(stored, 22, 25));
            // The ten call at code byte 18 sits at index 26.
            assertEquals((byte) 0xf1, stored[26]);                                   // not inlined: quick call
        } finally {
            set.invoke(null, false);
        }
    }

    @Test
    void storingAndDroppingGoThroughTheCompiler() throws Exception {
        ResourceHandle profile = ResourceHandle.create("not serialized", "t/kc/P_SJProfile0.ser", null, true);
        // The content is a plain string, not a serialized object, so the profile name gets an
        // error, shown in dotted form.
        assertEquals(List.of("ERROR: t.kc.P_SJProfile0.ser is not a serialized SQLJ profile"), Store.errors(profile.index()));

        SecurityManager installed = System.getSecurityManager();
        // The manager refuses only loading into packages under java. and lets every other check
        // pass.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
                if (p.getName().startsWith("LoadClassInPackage.java.")) {
                    throw new SecurityException(p.getName());
                }
            }
        });
        try {
            // A class in java.kc needs the refused permission, so storing it fails with
            // ModifyPermissionException.
            byte[] sneaky = StoreJobsTest.classFile("java/kc/Sneaky", null);
            ModifyPermissionException x = assertThrows(ModifyPermissionException.class,
                                                       () -> ClassHandle.create(sneaky, null, null, false, false));
            assertTrue(x.getMessage().contains("(java.kc.Sneaky) into a restricted package"), x.getMessage());
        } finally {
            // Restoring the earlier manager keeps the refusal from reaching other tests.
            System.setSecurityManager(installed);
        }

        ClassHandle h = ClassHandle.create(StoreJobsTest.classFile("t/kc/Dropped", null), null, null, false, false);
        Connection c = new OracleDriver().defaultConnection();
        // A committed row under the class's name makes the count after drop pass only if drop
        // deletes that row.
        c.createStatement().execute("insert into JAVA$CLASS$MD5$TABLE (NAME) values ('t/kc/Dropped')");
        c.commit();
        h.drop();
        ResultSet r = c.createStatement().executeQuery("select count(*) from JAVA$CLASS$MD5$TABLE where NAME = 't/kc/Dropped'");
        r.next();
        assertEquals(0, r.getInt(1));
    }
}
