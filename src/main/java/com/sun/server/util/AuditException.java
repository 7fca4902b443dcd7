/*
 * Three shared instances, built through the private constructor, are the only AuditExceptions, so
 * callers can compare them by identity.
 */
package com.sun.server.util;

/**
 * Exceptions which are thrown by audit methods.
 */
public class AuditException extends Exception
{
  public static final AuditException Uninitialized = new AuditException(1);
  public static final AuditException CriticalFailure = new AuditException(2);
  public static final AuditException GeneralFailure = new AuditException(3);

  private int code;

  private AuditException(int code)
  {
    this.code = code;
  }
}
