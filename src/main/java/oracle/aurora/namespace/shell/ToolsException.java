package oracle.aurora.namespace.shell;

import javax.naming.NamingException;

/**
 * A shell tool's failure or message (usage, help, version text); the shell prints it and goes on.
 */
public class ToolsException extends NamingException {

  public ToolsException(String message) {
    super(message);
  }
}
