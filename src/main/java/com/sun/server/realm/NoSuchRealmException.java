package com.sun.server.realm;

/**
 * Thrown to indicate that the requested realm does not exist,
 * or cannot be constructed.
 *
 *
 */
public class NoSuchRealmException extends Exception
{
  /**
   * Realm.instantiate wraps checked construction failures in this, reusing their message.
   */
  public NoSuchRealmException(String info) {
    super(info);
  }
}
