/*
 * Runs an interactive command shell over the naming tree. It reads tokenized lines, handles
 * built-in commands itself and hands every other command to a tool class registered under that
 * name. The no-argument invoke first sources a properties file and then loops over standard input
 * with a prompt, while batch files reuse the same loop without one. Each tool instance is created
 * fresh per command but receives the shell's environment and working directory, so cd and setenv
 * carry across commands.
 */
package oracle.aurora.namespace.shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Name;
import javax.naming.NamingException;

public class Shell extends ToolImpl {

  /**
   * Maps command names to Tool classes. It is filled by initCommands and initTools and read by
   * get_tool, and a later put under the same name replaces the earlier class.
   */
  public Hashtable tools = new Hashtable(13, 0.75f);

  /**
   * Holds the PATH entries parsed against the working directory by getPath; setenv resets it to
   * null.
   */
  public Name[] path;

  public String propFileName = DEFAULT_COMMANDLINE_PROPERTIES_FILE;

  public final static String  DEFAULT_COMMANDLINE_PROPERTIES_FILE = "/etc/oracle/aurora/sess_sh.properties";
  public final static String  PROMPT = "PROMPT";
  public final static String  HOME = "HOME";
  public final static String  PATH = "PATH";
  public final static String  PATH_SEPARATOR = ":";
  public final static String  INSTALLED_TOOLS = "TOOLS";

  public Shell()
  throws ToolsException {
    super();
    initCommands();
  }

  protected void batch(String filename)
      throws ToolsException {
    FileInputStream file = null;
    try {
      file = new FileInputStream(filename);
    } catch (FileNotFoundException e) {
      throw new ToolsException("File not found: " + (new File(filename)).getAbsolutePath());
    }
    BufferedReader inputStream =
        new BufferedReader(new InputStreamReader(file), 1);

    // A ToolsException from the batch loop is reported only as a blank line on stderr and is not
    // propagated, so the caller keeps running.
    try {
      invoke(inputStream, false);
    } catch (ToolsException e) {
      System.err.println();
    } finally {
      try {
        inputStream.close();
      } catch (IOException e) {
      }
    }
  }

  public String commandHelp() throws ToolsException {
    return ToolImpl.msg("SHELL_COMMAND_HELP", null);
  }

  /**
   * The description text is delivered by throwing a ToolsException carrying it. args[0] is taken
   * as the command word, so a second element names the tool to describe.
   */
  protected void description(String[] args)
  throws ToolsException {
    String description = null;
    if(args.length == 1)
      description = description();
    else
      description = get_tool(args[1]).description();
    throw new ToolsException(description);
  }

  protected void env(String[] argv) {
    String key;
    Enumeration keys = environment.keys();
    while(keys.hasMoreElements()) {
      key = (String)keys.nextElement();
      System.out.println (key + "=" + environment.get(key));
    }
  }

  protected void getPath() {
    String pathString = environment.getProperty(PATH);
    // A missing PATH defaults to the single entry ".". For example, "a:b" yields two entries.
    if (pathString == null) pathString = ".";
    StringTokenizer parser = new StringTokenizer(pathString, PATH_SEPARATOR);
    Vector allPaths = new Vector();
    while (parser.hasMoreTokens()) {
      allPaths.addElement(parser.nextToken());
    }
    path = new Name[allPaths.size()];
    int i = -1;
    Enumeration paths = allPaths.elements();
    while (paths.hasMoreElements()) {
      try {
	// The index advances before parse runs, so an entry that fails to parse leaves a null slot at
	// its position.
	path[++i] = wd.parse((String)paths.nextElement());
      } catch (NamingException e) {
      }
    }
 }

  /**
   * Creates a new instance through the class's no-argument constructor on every call; an
   * unregistered command yields null.
   */
  protected Tool get_tool(String command)
  throws ToolsException {
    try {
      Class toolClass = (Class)tools.get(command);
      if (toolClass == null)
        return null;
      else
        return (Tool)toolClass.newInstance();
    } catch (InstantiationException e) {
      throw new ToolsException("Unable to create instance of tool: " + command);
    } catch (IllegalAccessException e) {
      throw new ToolsException("Access violation in creation of tool: " + command);
    }
  }

  protected void initCommands()
  throws ToolsException {
    tools.put("java", Java.class);
    tools.put("ln", Ln.class);
    tools.put("ls", Ls.class);
    tools.put("ls_old", Ls_old.class);
    tools.put("mkdir", Mkdir.class);
    tools.put("mv", Mv.class);
    tools.put("rm", Rm.class);
    tools.put("chmod", Chmod.class);
    tools.put("chown", Chown.class);
    tools.put("bind", BindReference.class);
  }

  /**
   * Expects "name:className", for example "foo:pkg.Foo". A string without a colon makes the second
   * nextToken throw NoSuchElementException.
   */
  protected void initTool(String tool)
  throws ToolsException {
    StringTokenizer toolPair = new StringTokenizer(tool, ":");
    String name = toolPair.nextToken();
    String className = toolPair.nextToken();
    try {
      tools.put(name, Class.forName(className));
    } catch (ClassNotFoundException e) {
      fail1("CLASS_NOT_FOUND", className);
    }
  }

  protected void initTools(String toolString)
  throws ToolsException {
    // Pairs are separated by "|", as in "ls:pkg.Ls|rm:pkg.Rm", and each pair is registered in
    // turn.
    StringTokenizer toolPairs = new StringTokenizer(toolString, "|");
    while (toolPairs.hasMoreTokens()) {
      initTool(toolPairs.nextToken());
    }
  }

  public void invoke()
  throws ToolsException {
    try {
      source(this.propFileName); // If this fails still want to carry on processing
    } catch (ToolsException e) { }
    invoke(new BufferedReader(new InputStreamReader(System.in), 1), true);
  }

  public void invoke(BufferedReader in, boolean prompt)
      throws ToolsException {

    CommandLineParser input =
        new CommandLineParser(in, prompt ? System.out : null);

    System.out.println(msg("WELCOME_MESSAGE"));
    try {
      // The loop ends only when invoke_command returns true for exit or tokens throws IOException.
      // A NamingException is printed and the session continues, and any other exception is printed
      // with its stack trace and rethrown as ToolsException.
      while (true) {
	if (prompt) System.out.print(prompt());
        try {
          if (invoke_command(input.tokens()))
            return;
        } catch (IOException e) {
          return;
        } catch (NamingException e) {
          System.err.println(e.getMessage());
        }
      }
    } catch (Exception e) {
      System.err.println();
      e.printStackTrace(System.err);
      throw new ToolsException(e.getMessage());
    }
  }

  /**
   * Returns true only for "exit"; every other path returns false, so the caller keeps reading.
   */
  protected boolean invoke_command(String[] args) throws NamingException {
    if(args.length == 0) return(false);
    String command = args[0];
    // cmdArgs is args without the command word. For example, {"cd","x"} becomes {"x"}.
    String[] cmdArgs = new String[args.length - 1];
    System.arraycopy(args, 1, cmdArgs, 0, args.length - 1);
    // "@file" runs the named file as a batch without prompting.
    if(command.startsWith("@")) {
      batch(args[0].substring(1));
      return(false);
    } else if(command.equals("exit")) {
      return(true);
    } else if(command.equals("help")) {
      System.out.println(commandHelp());
      return(false);
    } else if(command.equals("setenv")) {
      setenv(cmdArgs);
      return(false);
    } else if(command.equals("env")) {
      env(cmdArgs);
      return(false);
    } else if(command.equals("source")) {
      source(cmdArgs);
      return(false);
    } else if(command.equals("version")) {
      System.out.println(version());
      return(false);
    } else if(command.equals("cd")) {
      if(cmdArgs.length == 0)
        wd.cd(wd.home());
      else
        wd.cd(cmdArgs[0]);
      return(false);
    } else if(command.equals("pwd")) {
      // A single-component working directory prints as is; deeper ones get a trailing "/".
      if (wd.wd_name().size() == 1)
        System.out.println(wd.wd_name());
      else
        System.out.println(wd.wd_name() + "/");
      return(false);
    } else if(command.equals("@")) {
      batch(cmdArgs[0]);
    }

    // Commands that are neither built in nor registered produce no output.
    Tool tool = get_tool(command);
    if(tool != null) {
      tool.invoke(environment, wd, cmdArgs);
      return(false);
    } else
      return(false);
  }

  /**
   * ToolImpl.invoke(String[]) builds the environment and working directory from system properties,
   * strips standard switches and runs the shell loop. A NamingException exits with status 1 and
   * normal completion exits with 0.
   */
  public static void main(String[] args) {
    try {
      new Shell().invoke(args);
    } catch (NamingException e) {
      System.err.println();
      System.err.println(e.getMessage());
      System.exit(1);
    }
    System.exit(0);
  }

  /*
   *  This class doesn't actually accept any args beyond what already
   *  processed, so return immediately
   */
  protected void parseArgs(String[] argv) throws ToolsException {
  }

  /**
   * Returns the PROMPT value plus a trailing space, or "$ " when PROMPT is unset.
   */
  protected String prompt() {
    String prompt = environment.getProperty(PROMPT);
    if (prompt == null) {
      return("$ ");
    } else {
      return(prompt + " ");
    }
  }

  protected void setenv(String[] args)
  throws NamingException {
    // Exactly two arguments, a key and a value, are required; anything else aborts through fail0.
    if(args.length != 2)
      fail0("SETENV_USAGE");
    environment.put(args[0], args[1]);
    // The working directory reads HOME from its own environment.
    wd.addToEnvironment(args[0], args[1]);
    path = null;
  }

  /**
   * With no arguments, the constant's text is used as a key into the message bundle to find the
   * file name. The sourced file replaces environment, so values set earlier by setenv are dropped
   * from it.
   */
  protected void source(String[] args)
  throws ToolsException {
    if(args.length == 0)
      source(get_property(DEFAULT_COMMANDLINE_PROPERTIES_FILE));
    else
      source(args[0]);
  }

  /**
   * Like description, this throws a ToolsException carrying the version text instead of returning
   * it.
   */
  protected void version(String[] args)
  throws ToolsException {
    String version = null;
    if(args.length == 1)
      version = version();
    else
      version = get_tool(args[1]).version();
    throw new ToolsException(version);
  }
}
