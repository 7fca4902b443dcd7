package oracle.aurora.mts.session.rdbms;

import oracle.aurora.mts.Service;
import oracle.aurora.mts.session.SESSION_INIT;
import oracle.aurora.mts.session.Session;

/**
 * The session start hook of the database server, named by the system property
 * oracle.aurora.mts.session.INIT. It makes the session and its identity
 * manager and hands the manager to both the session and the services.
 */
public class INIT implements SESSION_INIT {

  public void initializeSession() {
    IdentityManager manager = new IdentityManager();
    Session.setSessionSingleton(new SessionImpl());
    Session.setIdentityManager(manager);
    Service.setIdentityManager(manager);
  }
}
