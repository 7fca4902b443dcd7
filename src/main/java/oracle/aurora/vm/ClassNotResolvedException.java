package oracle.aurora.vm;

/**
 * Thrown when a class exists and may be executed, but cannot be loaded
 * because its references do not resolve.
 */
public class ClassNotResolvedException extends ClassNotFoundException
{
  public ClassNotResolvedException(String message) {
    super(message);
  }
}
