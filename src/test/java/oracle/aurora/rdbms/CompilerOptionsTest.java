/*
 * Checks stored compiler options: main with set or reset changes an option for a name, get finds
 * it for that name and for names below it in dotted or slashed form, and "~" reaches names without
 * an entry of their own. set refuses unknown options and bad values with SQLException, and the
 * first set has to create the JAVA$OPTIONS table.
 */
package oracle.aurora.rdbms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.aurora.compiler.JdbcOptionTable;
import oracle.jdbc.driver.OracleDriver;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CompilerOptionsTest {

    @BeforeAll
    static void withoutOptionTable() throws Exception {
        // The option table is kept for the session: a test that ran before may have read it.
        java.lang.reflect.Field table = CompilerOptions.class.getDeclaredField("table");
        table.setAccessible(true);
        table.set(null, null);
        try {
            // With the table dropped, the first set must create it, which the query below checks.
            new OracleDriver().defaultConnection().createStatement().execute("drop table JAVA$OPTIONS");
        } catch (SQLException noTable) {
            // nothing to drop
        }
    }

    @Test
    void optionsAreSetFoundThroughTheNamesPrefixesAndReset() throws Exception {
        CompilerOptions.main(new String[] {"set", "t.opt.C", "encoding", "UTF8"});
        Connection c = new OracleDriver().defaultConnection();
        try (ResultSet r = c.createStatement().executeQuery("select table_name from user_tables where table_name = 'JAVA$OPTIONS'")) {
            assertTrue(r.next());
        }
        assertEquals("UTF8", CompilerOptions.get("t/opt/C/D", "encoding"));
        // t.opt lies above t.opt.C, so the option set for t.opt.C does not reach it.
        assertNull(CompilerOptions.get("t.opt", "encoding"));

        CompilerOptions.main(new String[] {"set", "~", "debug", "true"});
        // The "~" entry reaches a name with no entry of its own, and the table returns it under a
        // null name.
        assertEquals("true", CompilerOptions.get("u.V", "debug"));
        assertEquals("true", new JdbcOptionTable(c).getValues(null, "debug").nextElement());

        CompilerOptions.main(new String[] {"reset", "t.opt.C", "encoding"});
        CompilerOptions.main(new String[] {"reset", "~", "debug"});
        assertNull(CompilerOptions.get("t.opt.C.D", "encoding"));
        assertNull(CompilerOptions.get("u.V", "debug"));
    }

    @Test
    void unknownOptionsAndRefusedValuesAreErrors() {
        assertThrows(SQLException.class, () -> CompilerOptions.set("t.opt.C", "nosuch", "true"));
        // debug takes only a boolean value, and encoding only a known character set name.
        assertThrows(SQLException.class, () -> CompilerOptions.set("t.opt.C", "debug", "maybe"));
        assertThrows(SQLException.class, () -> CompilerOptions.set("t.opt.C", "encoding", "no-such-encoding"));
    }
}
