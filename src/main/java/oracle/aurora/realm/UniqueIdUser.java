package oracle.aurora.realm;

import com.sun.server.realm.User;

/**
 * A user with a unique number, under which it is stored, for example as the
 * owner of a namespace node.
 */
public interface UniqueIdUser extends User {

  /** The unique number of this user. */
  int ownerNumber();

  /** True if this user has the given number. */
  boolean equals(int id);
}
