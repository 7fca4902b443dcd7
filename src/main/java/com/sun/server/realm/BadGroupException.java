package com.sun.server.realm;

/**
 * Thrown to indicate that a group in a <code>Realm</code>
 * could not be found, or is missing a required property.
 *
 */
public class BadGroupException extends BadRealmException
{
  /**
   * Extends BadRealmException, so realm-wide handlers also catch this one.
   */
  public BadGroupException(String info) {
    super(info);
  }
}
