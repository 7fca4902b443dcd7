package oracle.aurora.rdbms;

/**
 * Thrown when a resolver names a schema that does not exist.
 */
public class SchemaNotFoundException extends Exception {
  public SchemaNotFoundException(String message) {
    super(message);
  }
}
