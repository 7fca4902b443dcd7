/*
 * Checks Schema lookups and DbmsRealm, which hands out users, roles (groups) and ids by name and
 * by number. Tests that need principals make SCOTT and CLERK in the open transaction through
 * scottAndClerk. Every test rolls back afterwards, so the principals exist only within that test;
 * PasswordTest, PolicyTableTest and SecurityManagerTest use the same two helpers. The last test
 * pushes a schema as current through CurrentSchemaManager and checks that the login user and its
 * active roles stay as they were.
 */
package oracle.aurora.rdbms;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;
import java.sql.Statement;

import com.sun.server.realm.NoSuchGroupException;
import com.sun.server.realm.NoSuchUserException;
import oracle.aurora.vm.Id;
import oracle.aurora.vm.IdNotFoundException;
import oracle.jdbc.driver.OracleDriver;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SchemaRealmTest {
    /**
     * One shared realm instance serves every test.
     */
    private static final DbmsRealm REALM = DbmsRealm.SINGLETON;

    /**
     * Makes user SCOTT (password tiger) and role CLERK, a default role of SCOTT, in the session's
     * transaction; the caller rolls it back. Always in this order, so that the numbers the
     * schema table keeps for the JVM stay right.
     */
    static void scottAndClerk() throws SQLException {
        // The session's default connection is used so that the creation belongs to the transaction
        // that rollback undoes.
        try (Statement s = new OracleDriver().defaultConnection().createStatement()) {
            s.execute("call SYS.KERNEL$CREATE_USER('SCOTT', 'tiger')");
            s.execute("call SYS.KERNEL$CREATE_ROLE('CLERK')");
            s.execute("call SYS.KERNEL$GRANT_ROLE('SCOTT', 'CLERK', 1)");
        }
    }

    static void rollback() throws SQLException {
        // Undoes everything the session has done since its last commit, including the principals
        // made by scottAndClerk.
        new OracleDriver().defaultConnection().rollback();
    }

    @AfterEach
    void dropPrincipals() throws SQLException {
        rollback();
    }

    @Test
    void schemasAndTheRealmFindUsersRolesAndTheirGroups() throws Exception {
        scottAndClerk();
        Schema scott = Schema.lookup("SCOTT");
        // Lookups by name and by number give the same object. Number 0 is the system schema, an
        // unknown name gives null, and -3 is the current schema while nothing is pushed.
        assertSame(scott, Schema.lookup(scott.ownerNumber()));
        assertSame(DbmsRealm.theSystemSchema, Schema.lookup(0));
        assertSame(DbmsRealm.thePublicSchema, Schema.lookup("PUBLIC"));
        assertNull(Schema.lookup("NOBODY"));
        assertSame(Schema.lookup(-3), Schema.currentSchema());

        Schema clerk = (Schema) REALM.getGroup("CLERK");
        assertSame(scott, REALM.getUser("SCOTT"));
        assertSame(clerk, REALM.getId(clerk.ownerNumber()));
        // SCOTT's groups are exactly CLERK. isUserInRole is false here, where the session runs as
        // the login user, which does not hold CLERK.
        assertArrayEquals(new Id[] { clerk }, scott.getGroups());
        assertTrue(scott.hasRole("CLERK"));
        assertTrue(((DbmsRole) clerk).isMember(scott));
        assertFalse(REALM.isUserInRole(clerk.ownerNumber()));
    }

    @Test
    void usersAreNoGroupsAndRolesNoUsersButBothHaveIds() throws Exception {
        scottAndClerk();
        int clerk = Schema.lookupRole("CLERK").ownerNumber();
        assertNull(Schema.lookup("CLERK"));
        // getUser refuses a role by name or by number, and getGroup refuses users, SYS included;
        // PUBLIC is a group. getId takes either kind.
        assertThrows(NoSuchUserException.class, () -> REALM.getUser("CLERK"));
        assertThrows(NoSuchUserException.class, () -> REALM.getUser(clerk));
        assertThrows(NoSuchGroupException.class, () -> REALM.getGroup("SCOTT"));
        assertThrows(NoSuchGroupException.class, () -> REALM.getGroup("SYS"));
        assertSame(DbmsRealm.thePublicSchema, REALM.getGroup("PUBLIC"));
        assertTrue(REALM.getId("CLERK") instanceof DbmsRole);
        assertTrue(REALM.getId("SCOTT") instanceof DbmsUser);
        assertNull(Schema.lookupRole("SCOTT"));
        // Names are exact: an unquoted name reaches the lookups in upper case.
        assertNull(Schema.lookup("scott"));
    }

    @Test
    void numbersOfNoPrincipalAreRefusedAndNotKept() {
        // 9999 is taken as a number that no principal has in the test database.
        int none = 9999;
        assertThrows(IdNotFoundException.class, () -> REALM.getId(none));
        assertThrows(NoSuchUserException.class, () -> REALM.getUser(none));
        assertThrows(NoSuchGroupException.class, () -> REALM.getGroup(none));
        assertThrows(NoSuchGroupException.class, () -> REALM.getGroup(-1));
        // Schema.lookup returns null for an unknown number where the realm methods throw.
        assertNull(Schema.lookup(none));
        assertThrows(IdNotFoundException.class, () -> REALM.getId("NOBODY"));
    }

    @Test
    void aPushedSchemaIsCurrentUntilPoppedWhileTheLoginUserAndItsRolesStay() throws Exception {
        scottAndClerk();
        Schema login = Schema.lookup(-3), scott = Schema.lookup("SCOTT");
        // An anonymous subclass gives access to __pushSchema; __popSchema takes back the same
        // schema that was pushed.
        CurrentSchemaManager definer = new CurrentSchemaManager() {};
        definer.__pushSchema(scott);
        try {
            assertSame(scott, Schema.currentSchema());
            // Number -2 gives the current schema's user, while -3 stays the login user.
            assertSame(scott, REALM.getUser(-2).concreteSchema());
            assertSame(login, Schema.lookup(-3));
            assertSame(scott, REALM.currentId());
        } finally {
            definer.__popSchema(scott);
        }
        assertSame(login, Schema.currentSchema());
        // The session user's active roles hold what its enabled roles hold; another user's are its
        // default ones.
        int sys = Schema.lookupRole("JAVASYSPRIV").ownerNumber();
        int user = Schema.lookupRole("JAVAUSERPRIV").ownerNumber();
        // The login user's active roles are JAVASYSPRIV and JAVAUSERPRIV, in that order. SCOTT's
        // are only its default role, CLERK.
        assertArrayEquals(new int[] { sys, user }, login.getActiveRoles());
        assertArrayEquals(new int[] { Schema.lookupRole("CLERK").ownerNumber() }, scott.getActiveRoles());
    }
}
