/*
 * Checks what identifies the session: its numeric id, the SessionID object, table names made
 * unique per session, the name of the object the last DDL made, and the session's language and
 * territory. It also checks which roles setRole can enable and what enabling one does to the
 * others.
 */
package oracle.aurora.rdbms;

import static org.junit.jupiter.api.Assertions.*;

import oracle.aurora.net.SessionID;
import oracle.aurora.util.TableWriter;
import org.junit.jupiter.api.Test;

class SessionIdentityTest {
    @Test
    void theSessionHasOneIdentityAndNamesItsTablesAndLastDdl() throws Exception {
        int sid = DbmsJava.sessionID(DbmsJava.USER_SESSION);
        // The user session and the call session share one id.
        assertEquals(sid, DbmsJava.sessionID(DbmsJava.CALL_SESSION));
        assertTrue(SessionID.THIS_SESSION.isValidOnThisInstance());
        // A SessionID survives a round trip through its bytes.
        assertEquals(SessionID.THIS_SESSION, new SessionID(SessionID.THIS_SESSION.toByteArray()));

        String table = DbmsJava.uniqueTableName("JOBS_T");
        // The session id is appended in lowercase hex; for example, id 42 gives JOBS_T2a.
        assertEquals("JOBS_T" + Integer.toHexString(sid), table);
        TableWriter.create(table);
        try {
            // The sequence made last; unquoted, its name is kept in upper case.
            assertEquals(table.toUpperCase() + "_ID", DbmsJava.NameFromLastDDL().toString());
        } finally {
            // The table is dropped in finally, so a failed assertion does not leave it behind.
            TableWriter.delete(table);
        }

        String[] langAndTerr = new String[2];
        DbmsJava.getLangAndTerr(langAndTerr);
        // The expected values are the test database's language and territory settings.
        assertArrayEquals(new String[] { "AMERICAN", "AMERICA" }, langAndTerr);
    }

    @Test
    void anotherSessionOrKindOfSessionIsNotThisOne() throws Exception {
        // 0 names no kind of session.
        assertThrows(IllegalArgumentException.class, () -> DbmsJava.sessionID(0));
        // A session id whose number came back with another serial number is stale.
        byte[] bytes = SessionID.THIS_SESSION.toByteArray();
        bytes[bytes.length - 1]++;
        assertFalse(new SessionID(bytes).isValidOnThisInstance());
    }

    @Test
    void setRoleEnablesOnlyAHeldRoleAndWhatItHolds() {
        Schema login = Schema.lookup(-3);
        int sys = Schema.lookupRole("JAVASYSPRIV").ownerNumber();
        int user = Schema.lookupRole("JAVAUSERPRIV").ownerNumber();
        // Only JAVASYSPRIV is granted directly, yet JAVAUSERPRIV is enabled through it, and the
        // login user's own number counts as enabled.
        assertArrayEquals(new int[] { sys }, DbmsJava.grantedRoles(login.ownerNumber(), false));
        assertTrue(DbmsJava.isRoleEnabled(sys) && DbmsJava.isRoleEnabled(user));
        assertTrue(DbmsJava.isRoleEnabled(login.ownerNumber()));
        try {
            assertTrue(DbmsJava.setRole("JAVAUSERPRIV"));
            // setRole enables just the named role, so JAVASYSPRIV goes off while JAVAUSERPRIV
            // stays on. hasRole still reports JAVASYSPRIV as granted.
            assertFalse(DbmsJava.isRoleEnabled(sys));
            assertTrue(DbmsJava.isRoleEnabled(user));
            assertTrue(DbmsJava.hasRole(login.ownerNumber(), sys));
            // Unknown names, users and PUBLIC are no roles to set; the enabled role stays.
            assertFalse(DbmsJava.setRole("NO_SUCH_ROLE"));
            assertFalse(DbmsJava.setRole(login.toString()));
            assertFalse(DbmsJava.setRole("PUBLIC"));
            assertTrue(DbmsJava.isRoleEnabled(user));
        } finally {
            // Setting JAVASYSPRIV again restores the login user's roles for later tests, and it
            // brings JAVAUSERPRIV back with it.
            assertTrue(DbmsJava.setRole("JAVASYSPRIV"));
        }
        assertTrue(DbmsJava.isRoleEnabled(user));
    }
}
