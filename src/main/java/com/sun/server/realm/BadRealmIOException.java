package com.sun.server.realm;

/**
 * Thrown to indicate that a I/O error occured while the <code>Realm</code>
 * was reading from or writing to the backing store.
 *
 */
public class BadRealmIOException extends BadRealmException
{
  private java.io.IOException exception;

  /**
   * Keeps the IOException apart from the message; getException returns exactly what was passed.
   */
  public BadRealmIOException(java.io.IOException e, String info) {
    super(info);
    this.exception = e;
  }

  public java.io.IOException getException() { return exception; }
}
