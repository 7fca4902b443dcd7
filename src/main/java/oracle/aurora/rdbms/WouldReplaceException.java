package oracle.aurora.rdbms;

/**
 * Result 2 of a schema object operation: an object of that name exists and replacing it was not asked for.
 */
public class WouldReplaceException extends Exception {
  public WouldReplaceException(String message) {
    super(message);
  }
}
