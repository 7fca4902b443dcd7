package oracle.aurora.rdbms;

/**
 * Result 3 of a schema object operation: the current schema may not change the object.
 */
public class ModifyPermissionException extends Exception {
  public ModifyPermissionException(String message) {
    super(message);
  }
}
