package com.sun.server.realm;

/**
 * This is an extended Principal object that captures information
 * about a user who has been authenticated by a <code>Realm</code>.
 *
 *
 */
public interface User extends java.security.Principal
{
  public Object getAttribute(String key);
  /**
   * Enumerates the keys that getAttribute accepts.
   */
  public java.util.Enumeration getAttributeNames();

  /** Get the Realm to which this <code>User</code> belongs. */
  public Realm getRealm();

  public boolean isAuthenticationEnabled();
}
