package com.sun.server.realm;

/**
 * Thrown to indicate that something in a Realm is in use,
 * where one was expecting it to be unused.
 *
 */
public class InUseException extends Exception
{
  /**
   * Extends Exception directly, not BadRealmException, so it must be caught separately.
   */
  public InUseException(String info) {
    super(info);
  }
}
