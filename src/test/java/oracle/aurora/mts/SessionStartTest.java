/*
 * Checks that starting the session creates an RDBMS session tied to the DBMS realm and gives
 * services an identity manager.
 */
package oracle.aurora.mts;

import static org.junit.jupiter.api.Assertions.*;

import oracle.aurora.mts.session.Session;
import oracle.aurora.mts.session.rdbms.SessionImpl;
import oracle.aurora.rdbms.DbmsRealm;
import org.junit.jupiter.api.Test;

class SessionStartTest {
    @Test
    void startHookMakesTheSessionAndGivesServicesItsIdentityManager() {
        assertTrue(Session.THIS_SESSION instanceof SessionImpl);
        assertSame(DbmsRealm.SINGLETON, Session.THIS_SESSION.sessionRealm());
        assertNotNull(Service.IDENTITY_MANAGER);
    }
}
