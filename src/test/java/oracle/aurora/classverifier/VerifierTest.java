/*
 * Runs the compiler, class verifier and bytecode optimizer against a class store held in memory.
 * Compiled output lands in the classes map. The finder looks there first and then on the system
 * class path, so JDK classes resolve while test classes stay in memory. Compile errors are
 * collected and shown when an assertion fails. The second test verifies and optimizes a small
 * class, checks the rewritten bytecodes, then undoes the rewriting and loads and runs the result.
 */
package oracle.aurora.classverifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.aurora.compiler.CompilerInterface;
import oracle.aurora.compiler.ExternalEntity;
import oracle.aurora.compiler.QName;
import oracle.aurora.jdkcompiler.JdkDriver;
import oracle.aurora.util.classfile.Dig;
import oracle.aurora.util.classfile.Raw;
import oracle.aurora.vm.ByteCodeOptimizer;
import org.junit.jupiter.api.Test;

/** Compiles, verifies and optimizes over an in-memory compiler interface; JDK classes from the JDK. */
class VerifierTest {
    /**
     * Maps slash-separated class names to class file bytes; output fills it and the finder reads
     * it.
     */
    private final Map<String, byte[]> classes = new HashMap<>();
    private final List<String> errors = new ArrayList<>();

    /**
     * Wraps bytes as an entity of the given kind; every entity shares the classes map as its
     * package domain.
     */
    private ExternalEntity entity(String name, int kind, byte[] bytes) {
        return new ExternalEntity() {
            public boolean isKind(int k) { return k == kind; }
            public QName getQualifiedName() { return new QName(name); }
            public Object getPackageDomain() { return classes; }
            public InputStream getInputStream() { return new ByteArrayInputStream(bytes); }
        };
    }

    private final CompilerInterface face = new CompilerInterface() {
        public Finder finder(ExternalEntity from) {
            return name -> {
                byte[] b = classes.get(name.getName());
                if (b == null) {
                    // Falls back to the running JVM's resources, so JDK classes such as
                    // java/lang/Object resolve.
                    try (InputStream in = ClassLoader.getSystemResourceAsStream(name.getName() + ".class")) {
                        b = in == null ? null : in.readAllBytes();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
                return b == null ? null : entity(name.getName(), ExternalEntity.CLASS, b);
            };
        }
        public Reader openSource(ExternalEntity source) throws IOException {
            return new InputStreamReader(source.getInputStream(), StandardCharsets.UTF_8);
        }
        public String fileName(ExternalEntity source) { return source.getQualifiedName().getName() + ".java"; }
        public void output(String name, int kind, byte[] bytes) { classes.put(name, bytes); }
        // Only errors are kept; other messages are dropped.
        public void report(String message, boolean isError) { if (isError) errors.add(message); }
        public void close() {}
    };

    /**
     * Compiles one source under the given name with the given options and returns the driver's
     * success flag.
     */
    private boolean compile(String name, String text, String... opts) {
        ExternalEntity src = entity(name, ExternalEntity.SOURCE, text.getBytes(StandardCharsets.UTF_8));
        return new JdkDriver(face, "test").compile(opts, new ExternalEntity[] {src});
    }

    /**
     * Returns the bytecodes of the first method with that name, or null if the class has none.
     */
    private byte[] code(byte[] classBytes, String method) throws Exception {
        Dig dig = new Dig(new Raw.Class(new ByteArrayInputStream(classBytes)));
        Dig.Methods ms = dig.getClazz().getMethods();
        for (int i = 0; i < ms.count(); i++) {
            if (ms.get(i).getName().equals(method)) {
                return dig.getClazz().makeCode(ms.get(i).getAttributes().get("Code")).getBytecodes();
            }
        }
        return null;
    }

    @Test
    void jdkDriverCompilesAgainstFoundClassesWithTheGivenOptions() throws Exception {
        // Base must be compiled first, since Sub finds it only through classes.
        assertTrue(compile("p/Base", "package p; public class Base { public int n; }"), errors.toString());
        assertTrue(compile("p/Sub", "package p; public class Sub extends Base { int m(int k) { return n + k; } }", "-g"), errors.toString());
        assertTrue(classes.containsKey("p/Sub"));
        // This shows that the -g option reaches the compiler: the class gains a LocalVariableTable
        // attribute. ISO_8859_1 maps each byte to one char, so the attribute name can be found in
        // the raw bytes.
        assertTrue(new String(classes.get("p/Sub"), StandardCharsets.ISO_8859_1).contains("LocalVariableTable"));
    }

    @Test
    void optimizedCodeHasQuickOpcodesAndUntransformsToARunnableClass() throws Exception {
        // The long field pad comes before n, which places n at offset 16 in the expected
        // bytecodes.
        assertTrue(compile("p/Counter", "package p; public class Counter { long pad; int n;"
                           + " public int bump() { n = n + 1; return get(); } public int get() { return n; } }"), errors.toString());
        Verifier v = new Verifier(face, 3391);
        VerifierClass vc = v.verifierClass(face.finder(null).find(new QName("p/Counter")));
        assertTrue(vc.verify("p.Counter", 3391));
        assertNull(vc.getErrors());
        ByteCodeOptimizer bco = new ByteCodeOptimizer(v);
        // The optimizer works on the verifier's own code objects, so the class reports itself
        // modified afterwards.
        for (VerifierCode c : vc.getCodes()) {
            bco.optimize(c, vc, 0);
        }
        assertTrue(vc.isModified());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        vc.write(out);
        byte[] image = out.toByteArray();

        // get: aload_0, getfield4 (shared offset 16 after the long at 8, transient 24), ireturn
        assertEquals("2afc1018ac", hex(code(image, "get")));
        // bump: ... putfield4, then the virtual call through the method table: slot, 1 word
        String bump = hex(code(image, "bump"));
        assertTrue(bump.contains("f71018") && bump.matches(".*f1..01ac"), bump);

        // untransform turns the optimized image back into standard bytecode, and bump must then
        // equal what the compiler first produced.
        byte[] plain = Verifier.untransform("p.Counter", new ByteArrayInputStream(image), null).readAllBytes();
        assertEquals(hex(code(classes.get("p/Counter"), "bump")), hex(code(plain, "bump")));
        // A fresh loader defines the class from the restored bytes, so the JVM must accept them
        // and run them.
        Class<?> c = new ClassLoader() {
            Class<?> define() { return defineClass("p.Counter", plain, 0, plain.length); }
        }.define();
        Object counter = c.getConstructor().newInstance();
        c.getMethod("bump").invoke(counter);
        // Two bumps from 0 give 2, which shows the field read, the field write and the virtual
        // call still work.
        assertEquals(2, c.getMethod("bump").invoke(counter));
    }

    /**
     * Two lowercase hex digits per byte; the Byte is formatted at 8 bits, so (byte) 0xfc prints
     * "fc".
     */
    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
