package oracle.aurora.util.tools;

/**
 * An internal failure of a tool that its callers are not expected to handle.
 */
public class ToolError extends Error
{
  public ToolError(String message, Throwable cause)
  {
    super(message, cause);
  }
}
