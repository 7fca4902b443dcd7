package com.sun.server.realm;

/**
 * Thrown to indicate that an access control list in a <code>Realm</code>
 * could not be loaded, written, found, or is missing a required property.
 *
 */
public class BadAclException extends BadRealmException
{
  /**
   * The message passed here is the only detail this exception carries.
   */
  public BadAclException(String info) {
    super(info);
  }
}
