package oracle.aurora.rdbms;

/**
 * Result 6 of a schema object operation: the object behind a handle now has another type.
 */
public class ObjectTypeChangedException extends Exception {
  public ObjectTypeChangedException(String message) {
    super(message);
  }
}
