package oracle.aurora.rdbms;

/**
 * Result 1 of a schema object operation: the name is in use by an object of another type.
 */
public class NameInUseException extends Exception {
  public NameInUseException(String message) {
    super(message);
  }
}
