package com.sun.server.realm;

/**
 * Thrown to indicate that an access control does not exist in this realm.
 *
 *
 */
public class NoSuchAclException extends Exception
{
  /**
   * Extends Exception directly, so a BadRealmException handler does not catch it.
   */
  public NoSuchAclException(String info) {
    super(info);
  }
}
