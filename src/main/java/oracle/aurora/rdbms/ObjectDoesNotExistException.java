package oracle.aurora.rdbms;

/**
 * Result 5 of a schema object operation: the object does not exist.
 */
public class ObjectDoesNotExistException extends Exception {
  public ObjectDoesNotExistException(String message) {
    super(message);
  }
}
