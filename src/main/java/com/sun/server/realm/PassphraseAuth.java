package com.sun.server.realm;

/**
 * This interface is implemented by a <code>User</code> or a login protocol
 * that can check a plain passphrase.
 */
public interface PassphraseAuth
{
  /**
   * Return true if the passphrase is the one of this user.
   */
  public boolean authenticate(String passphrase)
    throws com.sun.server.realm.NoSuchUserException,
           com.sun.server.realm.NoAuthenticationException;
}
