package oracle.aurora.mts.rdbms;

import oracle.aurora.mts.ServiceManager;
import oracle.aurora.mts.session.SESSION_INIT;
import oracle.aurora.mts.session.Session;

/**
 * The start hook of the database server's services, named by the system property
 * oracle.aurora.mts.INIT. Services are looked up from the root of the session's namespace.
 */
public class INIT implements SESSION_INIT {

  public void initializeSession() {
    ServiceManager.setServiceRoot(Session.THIS_SESSION.initialContext());
  }
}
