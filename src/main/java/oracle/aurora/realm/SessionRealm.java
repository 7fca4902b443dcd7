package oracle.aurora.realm;

import com.sun.server.realm.Realm;
import com.sun.server.realm.User;

/**
 * A realm that knows the users of the session: the one it currently runs as,
 * the public user every user is a member of, and the system user.
 */
public abstract class SessionRealm extends Realm {

  protected SessionRealm() {}

  /** The user the session currently runs as. */
  public abstract User currentUser();

  /** The user that stands for everybody. */
  public abstract User publicUser();

  /** The privileged user of the system. */
  public abstract User systemUser();
}
