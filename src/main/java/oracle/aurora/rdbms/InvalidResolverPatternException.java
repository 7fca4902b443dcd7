package oracle.aurora.rdbms;

/**
 * Thrown when a resolver's text or one of its name patterns is malformed.
 */
public class InvalidResolverPatternException extends Exception {
  public InvalidResolverPatternException(String message) {
    super(message);
  }
}
