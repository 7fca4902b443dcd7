/*
 * Environment exception with a public error number and message, which default to 0 and null.
 */
package oracle.aurora.rdbms;

import oracle.aurora.vm.EnvironmentException;

public class KGEException extends EnvironmentException {
  public int errorNumber = 0;
  public String errorMessage = null;

  public KGEException() {}

  public KGEException(String message) {
    super(message);
  }
}
