package oracle.aurora.rdbms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import oracle.OracleRaw;
import oracle.OracleString;
import org.junit.jupiter.api.Test;

class CompilerTest {

    private static boolean create(String name, int kind, byte[] bits) {
        return Compiler.createSource(new OracleString(name), 1, kind, new OracleRaw(bits));
    }

    @Test
    void sourceIntakeNamesTheTopLevelClassesAndGivesUtf8() {
        String text = "package p.q;\n@Deprecated(since = \"x\") // \u00e9\npublic class A { Class c = A.class; }\nclass B { String s = \"}\"; }\n";
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        assertTrue(create("p/q/A", Compiler.UTF8, utf8));
        assertEquals(2, Compiler.getParseCount());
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
        assertTrue(create("t/comp/E", Compiler.BINARY, "class E { char c = '\u00e9'; }".getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals("class E { char c = '\u00e9'; }", new String(Compiler.getSource().getOracleBytes(), StandardCharsets.UTF_8));
        CompilerOptions.reset("t.comp.E", "encoding");
    }

    @Test
    void theVerifierIsSwitchedPerSession() {
        assertEquals(1, Compiler.sessionOptionController(0));
        assertFalse(Compiler.optionController(1, 0));
        assertEquals(0, Compiler.sessionOptionController(1));
        assertTrue(Compiler.optionController(1, 0));
    }
}
