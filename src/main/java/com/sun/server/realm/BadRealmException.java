package com.sun.server.realm;

/**
 * Thrown to indicate that the <code>Realm</code> could not be loaded,
 * written, found, or is missing a required property.
 *
 */
public class BadRealmException extends Exception
{
  /**
   * Checked base type; catching it also catches BadAcl, BadGroup, BadUser and BadRealmIO
   * exceptions.
   */
  public BadRealmException(String info) {
    super(info);
  }
}
