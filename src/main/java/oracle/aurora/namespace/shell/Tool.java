package oracle.aurora.namespace.shell;

import java.util.Properties;

import javax.naming.NamingException;

/**
 * A command of the session shell. The shell makes a new tool for each run and hands it the
 * shell's environment, working directory and the command's arguments.
 */
public interface Tool {

  public String description() throws ToolsException;

  public String version() throws ToolsException;

  public void invoke(Properties env, WorkingDirectory wd, String[] argv) throws NamingException;
}
