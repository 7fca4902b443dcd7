package oracle.aurora.rdbms;

/**
 * Thrown when a class exists but the current schema may not execute it.
 */
public class ExecutePermissionException extends ClassNotFoundException {
  public ExecutePermissionException(String message) {
    super(message);
  }
}
