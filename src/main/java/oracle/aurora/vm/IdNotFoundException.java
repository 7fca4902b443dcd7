package oracle.aurora.vm;

/**
 * Thrown by an {@code IdManager} when no Id has the given name or number.
 */
public class IdNotFoundException extends Exception
{
  public IdNotFoundException(String message) {
    super(message);
  }
}
