/*
 * Tests Raw, which reads a class file, prints a dump of its structure and writes its bytes out
 * again. It also tests Dig, which gives typed access to a parsed Raw.Class. compile uses the
 * system compiler for release 8 to build Some, a class with a long constant, one interface, two
 * fields, two methods and a try/finally; the dump checks look for these parts. Rewriting must give
 * back identical bytes, both for that class and for String.class of the running JDK.
 */
package oracle.aurora.util.classfile;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import sun.tools.java.Type;

class RawTest {
    @TempDir Path dir;

    /** A class file in Java 8 format. */
    private Path compile() throws Exception {
        Path src = dir.resolve("Some.java");
        Files.writeString(src, "public class Some implements java.io.Serializable {\n"
            + "  static final long BIG = 1234567890123L; private int count;\n"
            + "  public int next(int step) { try { count += step; } finally { count++; } return count; } }\n");
        // run returns 0 on success; --release 8 gives the major version 52 that the dump must
        // show.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "--release", "8", "-d", dir.toString(), src.toString()));
        return dir.resolve("Some.class");
    }

    @Test
    void dumpsAndRewritesByteIdentical() throws Exception {
        Path cls = compile();
        Path copy = dir.resolve("copy.class");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // Raw.main prints its dump to System.out, so output is captured here and the old stream is
        // restored in the finally block.
        System.setOut(new PrintStream(out, true));
        try {
            // The arguments are the class file to read and the path to write the copy to.
            Raw.main(new String[] { cls.toString(), copy.toString() });
        } finally {
            System.setOut(old);
        }
        String dump = out.toString();
        assertTrue(dump.startsWith("class \nmagic = cafebabe\nminor version = 0\nmajor version = 52\n"), dump);
        // BIG appears as a constant of tag 5, the class file tag for long constants.
        assertTrue(dump.contains("= tag 5 1234567890123\n"), dump);
        assertTrue(dump.contains("\nfieldCount = 2\n") && dump.contains("\nmethod count = 2\n"), dump);
        assertTrue(dump.contains("\ninterface count = 1\n"), dump);
        assertArrayEquals(Files.readAllBytes(cls), Files.readAllBytes(copy));
        // The copy's directory does not exist. main must return anyway, and the loop below checks
        // that it closed the input file.
        Raw.main(new String[] { cls.toString(), dir.resolve("none/copy.class").toString() });
        // On Linux, /proc/self/fd lists the process's open file descriptors, and none may resolve
        // to the class file.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(cls.toRealPath().toString(), fd.getCanonicalPath(), "the class file is left open");
        }

        // A class of the running JDK, with method handle, invokedynamic and dynamic constants.
        byte[] jdk = String.class.getResourceAsStream("/java/lang/String.class").readAllBytes();
        ByteArrayOutputStream same = new ByteArrayOutputStream();
        // The dump text goes to a discarded stream; only the rewritten bytes are compared.
        Raw.dump(new ByteArrayInputStream(jdk), new PrintStream(new ByteArrayOutputStream()), same);
        assertArrayEquals(jdk, same.toByteArray());
    }

    @Test
    void reportsAFileThatIsNoClassFile() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Text that is no class file makes dump print the exception to out, and nothing is written
        // to copy.
        Raw.dump(new ByteArrayInputStream("not a class file".getBytes()), new PrintStream(out, true), copy);
        assertTrue(out.toString().contains("ToolException: unrecognized tag"), out.toString());
        assertEquals(0, copy.size());
    }

    @Test
    void digReadsReferencesAndTypes() throws Exception {
        Raw.Class raw;
        try (FileInputStream in = new FileInputStream(compile().toFile())) {
            raw = new Raw.Class(in);
        }
        Dig dig = new Dig(raw);
        Dig.ConstantPool pool = dig.getClazz().getConstants();
        int field = 0;
        // The constant pool is indexed from 1. The loop keeps the last field reference it meets,
        // the one for count.
        for (int x = 1; x < pool.size(); x++) {
            if (pool.getConstantType(x) == Raw.JavaConstants.CONSTANT_FIELD) field = x;
        }
        assertTrue(pool.isRef(field));
        assertEquals("count", pool.getNameOfRef(field));
        // The raw int of a reference holds its first index in the upper 16 bits.
        assertEquals(pool.getFirst(field), pool.getRawInt(field) >>> 16);
        assertEquals("Some", dig.getClazz().getName());
        // Index 1 is next; the compiler puts the constructor first.
        Dig.Member next = dig.getClazz().getMethods().get(1);
        // Type values are interned, so the same descriptor gives the same object.
        assertSame(Type.tType("(I)I"), next.getType());
        assertSame(Type.tClass(sun.tools.java.Identifier.lookup("Some")), dig.getClazz().getType());
        assertEquals("java.lang.Object", dig.getClazz().getSuperClass());
        assertEquals("java/lang/Object", dig.getClazz().getSlashSuperClass());
        assertEquals("java.io.Serializable", dig.getClazz().getInterface(0));
        assertEquals("java/io/Serializable", dig.getClazz().getSlashInterface(0));
        // The first handler in next's Code attribute is the catch-all that the finally block
        // compiles to.
        Dig.ExceptionHandler any = dig.getClazz().makeCode(next.getAttributes().get("Code")).getExceptionHandlers().get(0);
        assertNull(any.getExceptionType());         // a finally block catches any exception
    }
}
