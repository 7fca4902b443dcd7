package oracle.aurora.namespace.rdbms;

import com.sun.server.realm.User;

import oracle.aurora.mts.session.Session;
import oracle.aurora.rdbms.DbmsRealm;
import oracle.aurora.realm.SessionRealm;
import oracle.aurora.realm.UniqueIdUser;
import oracle.aurora.util.ClassForName;
import oracle.sql.NUMBER;

/**
  This is a common interface for persistently stored values in the RDBMS namespace,
  such as SessionReference (reference or context in this namespace domain).
  <p>
  This interface provides methods used by the NamespaceRDBMS class
  during persistent store operations.
 */


interface SessionStorable {

  // The session realm of the Naming Service
  static final SessionRealm          sessionRealm        = Session.THIS_SESSION.sessionRealm();
  // The owner number of the public user
  static final int                   thePublicUser       = ((UniqueIdUser)sessionRealm.publicUser()).ownerNumber();
  // The generic system user.
  static final User                  theSystemUser       = sessionRealm.systemUser();
  // Provides the persistent store operations for namespace elements.
  static final NamespaceRDBMS        db                  = new NamespaceRDBMS();
  // If in server, the dbmsSessionRealm where roles can be mapped directly to dbms roles
  static final DbmsRealm             dbmsSessionRealm    = ClassForName.inServer() ? (DbmsRealm)sessionRealm : null;

  NamespaceBinding binding(NUMBER parent, String id);
  boolean check_read_rights() throws PersistentStoreException;
  NUMBER node();
}
