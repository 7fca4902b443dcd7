package com.sun.server.realm;

/**
 * Thrown to indicate that a user does not exist in this realm.
 *
 *
 */
public class NoSuchUserException extends Exception
{
  /**
   * Independent of BadRealmException; callers of getUser and deleteUser must handle both.
   */
  public NoSuchUserException(String info) {
    super(info);
  }
}
