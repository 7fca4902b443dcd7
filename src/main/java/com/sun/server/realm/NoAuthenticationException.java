package com.sun.server.realm;

/**
 * Thrown to indicate that a <code>Realm</code> does not support
 * authentication via plaintext user and password.
 *
 */
public class NoAuthenticationException extends Exception
{
  /**
   * Declared by ChallengeResponseAuth.getChallenge; not a subclass of BadRealmException.
   */
  public NoAuthenticationException(String info) {
    super(info);
  }
}
