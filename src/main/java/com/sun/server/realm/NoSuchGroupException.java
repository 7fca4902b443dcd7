package com.sun.server.realm;

/**
 * Thrown to indicate that a group does not exist in this realm.
 *
 *
 */
public class NoSuchGroupException extends Exception
{
  /**
   * Extends Exception directly, so a BadRealmException handler does not catch it.
   */
  public NoSuchGroupException(String info) {
    super(info);
  }
}
