package oracle.aurora.util.tools;

/**
 * A tool could not do its work on its input (a bad or truncated class file, ...).
 */
public class ToolException extends Exception
{
  public ToolException(String message)
  {
    super(message);
  }
}
