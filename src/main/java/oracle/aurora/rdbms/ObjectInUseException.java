package oracle.aurora.rdbms;

/**
 * Result 4 of a schema object operation: the object is in use.
 */
public class ObjectInUseException extends Exception {
  public ObjectInUseException(String message) {
    super(message);
  }
}
