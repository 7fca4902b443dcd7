/*
 * Exercises the Java policy table kept in SYS.JAVA$POLICY$ through PolicyTableManager: granting,
 * restricting, revoking, enabling, disabling and deleting rows. It also checks how active rows
 * become permissions for a schema, its roles and PUBLIC. Each change is checked by reading the
 * row's status# directly with SQL and by asking PolicyTableManager.implies, getPermissions,
 * getProxy or the SecurityManagerImpl. After each test the transaction is rolled back and the
 * table is refreshed, so its in-memory permissions again match the rolled-back rows.
 */
package oracle.aurora.rdbms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FilePermission;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PermissionCollection;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.PropertyPermission;

import oracle.aurora.rdbms.security.PolicyTable;
import oracle.aurora.rdbms.security.PolicyTableManager;
import oracle.aurora.rdbms.security.SchemaCodeSource;
import oracle.aurora.rdbms.security.SchemaProtectionDomain;
import oracle.jdbc.driver.OracleDriver;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PolicyTableTest {
    /**
     * A permission type is written as its owner schema, a colon and the class name.
     */
    private static final String FILE = "SYS:java.io.FilePermission";
    private static final String PROPERTY = "SYS:java.util.PropertyPermission";

    @AfterEach
    void undo() throws SQLException {
        SchemaRealmTest.rollback();
        PolicyTableManager.getTable().refresh();
    }

    /** status# of the row with that key, or -1 when there is none. */
    private static int status(long key) throws SQLException {
        try (PreparedStatement s = new OracleDriver().defaultConnection()
                 .prepareStatement("select status# from SYS.JAVA$POLICY$ where key = ?")) {
            s.setLong(1, key);
            ResultSet r = s.executeQuery();
            // The test reads 2 as an active row and 3 as an inactive one.
            return r.next() ? r.getInt(1) : -1;
        }
    }

    private static boolean implies(String name) throws Exception {
        // Asks whether a read FilePermission on name holds for the code now running.
        return PolicyTableManager.implies(FILE, name, "read");
    }

    @Test
    void administrationShowsInTheTableAndInImplies() throws Exception {
        String me = Schema.currentSchema().toString();
        assertFalse(implies("/pt/a"));
        // grant returns the key of the row it made; status 2 means the grant is active.
        long key = PolicyTableManager.grant(me, FILE, "/pt/a", "read");
        assertEquals(2, status(key));
        assertTrue(implies("/pt/a"));
        // Granting the same permission again returns the existing row's key instead of adding a
        // row.
        assertEquals(key, PolicyTableManager.grant(me, FILE, "/pt/a", "read"));

        PolicyTableManager.revoke(me, FILE, "/pt/a", "read");
        // revoke keeps the row but marks it inactive with status 3.
        assertEquals(3, status(key));
        assertFalse(implies("/pt/a"));
        // A grant that matches the inactive row enables it again.
        assertEquals(key, PolicyTableManager.grant(me, FILE, "/pt/a", "read"));
        assertEquals(2, status(key));
        assertTrue(implies("/pt/a"));

        PolicyTableManager.disable(key);
        assertFalse(implies("/pt/a"));
        PolicyTableManager.enable(key);
        assertTrue(implies("/pt/a"));
        PolicyTableManager.delete(key);   // active rows stay
        assertEquals(2, status(key));
        // disable and enable also take a SQL condition on the table's columns and act on each row
        // that matches it.
        PolicyTableManager.disable("name = '/pt/a'");
        assertFalse(implies("/pt/a"));
        PolicyTableManager.enable("name = '/pt/a'");
        assertTrue(implies("/pt/a"));
        PolicyTableManager.disable(key);
        // Once the row is disabled, delete removes it, and status then finds no row.
        PolicyTableManager.delete(key);
        assertEquals(-1, status(key));

        // Unlike grant, addGrant always adds a row, so two identical calls give two keys; deleting
        // by condition removes both rows.
        long b1 = PolicyTableManager.addGrant(me, FILE, "/pt/b", "read");
        long b2 = PolicyTableManager.addGrant(me, FILE, "/pt/b", "read");
        assertNotEquals(b1, b2);
        PolicyTableManager.delete("name = '/pt/b'");
        assertEquals(-1, status(b1));
        assertEquals(-1, status(b2));
        assertFalse(implies("/pt/b"));
    }

    @Test
    void permissionsHoldTheSchemasRolesAndPublicGrantsLessRestrictions() throws Exception {
        SchemaRealmTest.scottAndClerk();
        // In FilePermission, "/pt/-" covers every file below /pt at any depth. The restrict rows
        // take away reads below /pt/secret and of /pt/other.
        PolicyTableManager.grant("SCOTT", FILE, "/pt/-", "read");
        PolicyTableManager.grant("CLERK", FILE, "/clerk/x", "read");
        PolicyTableManager.grant("PUBLIC", FILE, "/public/x", "read");
        PolicyTableManager.restrict("SCOTT", FILE, "/pt/secret/-", "read");
        // addRestrict adds a new restriction row and returns its key, which is used below to
        // disable it.
        long other = PolicyTableManager.addRestrict("SCOTT", FILE, "/pt/other", "read");

        PolicyTable table = PolicyTableManager.getTable();
        Schema scott = Schema.lookup("SCOTT");
        PermissionCollection p = table.getPermissions(new SchemaCodeSource(scott));
        assertTrue(p.implies(new FilePermission("/pt/a", "read")));
        assertFalse(p.implies(new FilePermission("/pt/a", "write")));
        // SCOTT holds CLERK's grant through the role and PUBLIC's grant through PUBLIC. The
        // restrictions win over the wider /pt/- grant.
        assertTrue(p.implies(new FilePermission("/clerk/x", "read")));
        assertTrue(p.implies(new FilePermission("/public/x", "read")));
        assertFalse(p.implies(new FilePermission("/pt/secret/a", "read")));
        assertFalse(p.implies(new FilePermission("/pt/other", "read")));
        // The login user holds JAVAUSERPRIV through its default role JAVASYSPRIV, and not CLERK.
        PolicyTableManager.grant("JAVAUSERPRIV", FILE, "/userpriv/x", "read");
        PermissionCollection login = table.getPermissions(new SchemaCodeSource(Schema.lookup(-3)));
        assertTrue(login.implies(new FilePermission("/userpriv/x", "read")));
        assertFalse(login.implies(new FilePermission("/clerk/x", "read")));
        assertFalse(login.implies(new FilePermission("/pt/a", "read")));

        // A grant that the restriction implies, and that implies the request, lifts it.
        PolicyTableManager.addGrant("SCOTT", FILE, "/pt/secret/a", "read");
        p = table.getPermissions(new SchemaCodeSource(scott));
        assertTrue(p.implies(new FilePermission("/pt/secret/a", "read")));
        // The new grant covers only /pt/secret/a, so /pt/secret/b stays restricted.
        assertFalse(p.implies(new FilePermission("/pt/secret/b", "read")));
        PolicyTableManager.disable(other);
        // With the restriction row disabled, the proxy for SCOTT allows the read of /pt/other.
        assertTrue(table.getProxy(scott).implies(new FilePermission("/pt/other", "read")));
        assertFalse(table.getProxy(scott).implies(new FilePermission("/pt/secret/b", "read")));
    }

    @Test
    void onlyASchemaWithThePolicyPermissionChangesThePolicy() throws Exception {
        SchemaRealmTest.scottAndClerk();
        int scott = Schema.lookup("SCOTT").ownerNumber();
        long file = PolicyTableManager.grant("SCOTT", FILE, "/pt/x", "read");
        // pushEffectiveUser returns a token that popEffectiveUser needs to restore the previous
        // user. The finally block pops even when an assertion fails, so later code does not run as
        // SCOTT.
        int token = DbmsJava.pushEffectiveUser(scott);
        try {
            assertThrows(SecurityException.class,
                         () -> PolicyTableManager.addGrant("SCOTT", PROPERTY, "x", "read"));
            // As SCOTT, without the policy permission, even a row that grants SCOTT itself cannot
            // be changed.
            assertThrows(SecurityException.class, () -> PolicyTableManager.disable(file));
            assertThrows(SecurityException.class, () -> PolicyTableManager.delete("key = " + file));
        } finally {
            DbmsJava.popEffectiveUser(token);
        }
        // The refused disable left the row active.
        assertEquals(2, status(file));
        // Gives SCOTT the policy permission over SYS's PropertyPermission for any name, so SCOTT
        // may change PropertyPermission rows but not FilePermission rows.
        long key = PolicyTableManager.grantPolicyPermission("SCOTT", "SYS", "java.util.PropertyPermission", "*");
        assertEquals(2, status(key));
        token = DbmsJava.pushEffectiveUser(scott);
        try {
            long x = PolicyTableManager.addGrant("SCOTT", PROPERTY, "x", "read");
            // implies here runs as SCOTT, so it sees SCOTT's new grant until the row is disabled.
            assertTrue(PolicyTableManager.implies(PROPERTY, "x", "read"));
            PolicyTableManager.disable(x);
            assertFalse(PolicyTableManager.implies(PROPERTY, "x", "read"));
            assertThrows(SecurityException.class,
                         () -> PolicyTableManager.addGrant("SCOTT", FILE, "/pt/x", "read"));
        } finally {
            DbmsJava.popEffectiveUser(token);
        }
    }

    @Test
    void theSecurityManagerChecksClassDefinitionAndLinking() throws Exception {
        SchemaRealmTest.scottAndClerk();
        SecurityManagerImpl sm = new SecurityManagerImpl();
        PolicyTable table = sm.getPolicyTable();
        // The security manager hands out the same PolicyTable each time, and that table is backed
        // by SYS.JAVA$POLICY$.
        assertSame(table, sm.getPolicyTable());
        assertEquals("SYS.JAVA$POLICY$", table.getTableName());
        assertTrue(table.getPermissionsFor(DbmsRealm.theSystemSchema)
                   .implies(new PropertyPermission("user.home", "read")));

        // Defining a class in java.lang passes for the login user, who holds JAVASYSPRIV. It is
        // refused below for SCOTT, who may define a class in its own package.
        sm.checkClassDefinition("java.lang.Mine");
        // A library other than corejava is checked against the domains in force, here SCOTT's alone.
        AccessControlContext scott = new AccessControlContext(
            new ProtectionDomain[] { new SchemaProtectionDomain(Schema.lookup("SCOTT")) });
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> { sm.checkLink("corejava"); return null; }, scott);
        // With only SCOTT's domain in the context, linking corejava passes and linking any other
        // library throws.
        assertThrows(SecurityException.class, () -> AccessController.doPrivileged(
            (PrivilegedAction<Void>) () -> { sm.checkLink("other"); return null; }, scott));
        int token = DbmsJava.pushEffectiveUser(Schema.lookup("SCOTT").ownerNumber());
        try {
            assertThrows(SecurityException.class, () -> sm.checkClassDefinition("java.lang.Mine"));
            sm.checkClassDefinition("scott.Mine");
        } finally {
            DbmsJava.popEffectiveUser(token);
        }
    }
}
