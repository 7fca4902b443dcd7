package com.sun.server.realm;

/**
 * Thrown to indicate that a user in a <code>Realm</code>
 * could not be found, or is missing a required property.
 *
 */
public class BadUserException extends BadRealmException
{
    /**
     * Extends BadRealmException, so realm-wide handlers also receive it.
     */
    public BadUserException(String info) {
    super(info);
  }
}
