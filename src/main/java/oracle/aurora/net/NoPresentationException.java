package oracle.aurora.net;

/**
 * Thrown when no presentation can be found or made for a connection. It is
 * unchecked: the handler lookup and the service driver's constructor throw it
 * without declaring it.
 */
public class NoPresentationException extends RuntimeException
{
  public NoPresentationException(String message)
  {
    super(message);
  }
}
