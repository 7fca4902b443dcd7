package oracle.aurora.net;

/**
 * Thrown when a session ID does not name a live session of this instance.
 */
public class InvalidSessionID extends Exception
{
  public InvalidSessionID()
  {
    super("the session ID is not valid on this instance");
  }
}
