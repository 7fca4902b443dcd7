/*
 * Exercises password checks. O3Authenticate checks a user's password either directly or through a
 * challenge and response, and O3SessionReauth also switches the session to that user. respond
 * builds the client side of the challenge protocol, so the server's check can be tested against
 * it. After each test the login user is reauthenticated with the password from the db.password
 * property and the transaction is rolled back. This keeps a switched session user or SCOTT's
 * creation from reaching other tests.
 */
package oracle.aurora.rdbms;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import com.sun.server.realm.NoSuchUserException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PasswordTest {
    /**
     * Schema number -3 is the login user; its name is the login for both protocols.
     */
    private static final String LOGIN = Schema.lookup(-3).toString();
    private static final String PASSWORD = System.getProperty("db.password", "appuser");

    /** A client's response to a challenge (see the header of O3LoginProtocolHelper). */
    private static byte[] respond(String user, String password, byte[] challenge) throws Exception {
        // The verifier is the SHA-256 of the user name followed by the password.
        byte[] verifier = MessageDigest.getInstance("SHA-256")
            .digest((user + password).getBytes(StandardCharsets.UTF_8));
        byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
        StringBuilder hex = new StringBuilder();
        // Password byte i is XORed with byte i mod 32 of SHA-256(verifier, challenge, i/32 as four
        // big-endian bytes), so each run of 32 bytes gets a fresh digest block. For example, byte
        // 33 uses block 1 at position 1. The output is lowercase hex, two ASCII characters per
        // password byte.
        for (int i = 0; i < bytes.length; i++) {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(verifier);
            sha.update(challenge);
            sha.update(ByteBuffer.allocate(4).putInt(i / 32).array());
            hex.append(String.format("%02x", (bytes[i] ^ sha.digest()[i % 32]) & 0xff));
        }
        return hex.toString().getBytes(StandardCharsets.US_ASCII);
    }

    @AfterEach
    void backToTheLoginUser() throws Exception {
        // Reauthenticating as the login user with the right password returns the session to the
        // user the other tests expect.
        assertTrue(new O3SessionReauth(LOGIN).authenticate(PASSWORD));
        SchemaRealmTest.rollback();
    }

    @Test
    void passwordsAuthenticateUsersAndReauthenticationSwitchesTheSessionUser() throws Exception {
        SchemaRealmTest.scottAndClerk();
        assertTrue(new O3Authenticate("scott").authenticate("tiger"));
        // The unquoted name is found in either case, since the constructor does not throw, so the
        // failure comes from the password's case.
        assertFalse(new O3Authenticate("SCOTT").authenticate("TIGER"));

        assertTrue(new O3SessionReauth("scott").authenticate("tiger"));
        Schema scott = Schema.lookup("SCOTT");
        // After reauthentication, SCOTT is both schema -3 and the current schema, and its default
        // role CLERK is enabled.
        assertSame(scott, Schema.lookup(-3));
        assertSame(scott, Schema.currentSchema());
        assertTrue(DbmsJava.isRoleEnabled(Schema.lookupRole("CLERK").ownerNumber()));
    }

    @Test
    void onlyTheResponseToTheLastChallengeWithTheRightPasswordPasses() throws Exception {
        O3Authenticate o3 = new O3Authenticate(LOGIN);
        byte[] first = o3.getChallengeBytes();
        // The right response to the current challenge passes. A response built from a wrong
        // password fails, and so does one that is not hex.
        assertTrue(o3.authenticate(first, respond(LOGIN, PASSWORD, first)));
        assertFalse(o3.authenticate(first, respond(LOGIN, PASSWORD + "x", first)));
        assertFalse(o3.authenticate(first, "not hex".getBytes(StandardCharsets.US_ASCII)));
        byte[] second = o3.getChallengeBytes();
        // A response computed over the first challenge does not answer the second.
        assertFalse(o3.authenticate(second, respond(LOGIN, PASSWORD, first)));
        String challenge = o3.getChallenge();
        // getChallenge gives the challenge as text, and the response is computed over that text's
        // bytes; the String overload accepts the hex response as text.
        assertTrue(o3.authenticate(challenge, new String(respond(LOGIN, PASSWORD, challenge.getBytes()))));
    }

    @Test
    void namesWithoutAPasswordOrUserAndBadQuotesAreNoUsers() throws Exception {
        SchemaRealmTest.scottAndClerk();
        assertThrows(NoSuchUserException.class, () -> new O3Authenticate("NOBODY"));
        // CLERK is a role, not a user, and SYS is refused as well.
        assertThrows(NoSuchUserException.class, () -> new O3Authenticate("CLERK"));
        assertThrows(NoSuchUserException.class, () -> new O3Authenticate("SYS"));
        // A quoted name keeps its lower case and matches no user, and an unclosed quote is
        // refused. Text before a quoted name is dropped, so x"SCOTT" gives SCOTT.
        assertThrows(NoSuchUserException.class, () -> new O3Authenticate("\"scott\""));
        assertThrows(NoSuchUserException.class, () -> new O3SessionReauth("\"SCOTT"));
        assertEquals("SCOTT", new O3Authenticate("x\"SCOTT\"").username);
    }

    @Test
    void theFirstFailedReauthenticationFallsBackToTheUnauthenticatedUser() throws Exception {
        // Resetting reauthedOnce makes the next failure the first one. That failure switches the
        // session to DbmsJava.invalidUser and leaves JAVASYSPRIV disabled.
        DbmsJava.reauthedOnce = false;
        assertFalse(new O3SessionReauth(LOGIN).authenticate("wrong"));
        assertEquals(DbmsJava.invalidUser, Schema.currentSchema().toString());
        assertFalse(DbmsJava.isRoleEnabled(Schema.lookupRole("JAVASYSPRIV").ownerNumber()));

        long start = System.nanoTime();   // the attempt after a failure waits a second
        assertTrue(new O3SessionReauth(LOGIN).authenticate(PASSWORD));
        assertTrue(System.nanoTime() - start >= 1_000_000_000L);
        // A failure after that leaves the current user in place, unlike the first failure.
        assertFalse(new O3SessionReauth(LOGIN).authenticate("wrong"));
        assertEquals(LOGIN, Schema.currentSchema().toString());
    }
}
