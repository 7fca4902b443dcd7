/*
 * Base class for shell tools that holds the environment and working directory, strips standard
 * switches and formats messages from a resource bundle. A run through invoke(env, wd, argv) layers
 * a fresh ChainProperties over env, lets parseStdArgs consume the standard switches, passes what
 * remains to the subclass's parseArgs and then calls the subclass's invoke(). The error and fail
 * helpers throw ToolsException unconditionally, so subclasses call them to abort a command with a
 * localized message.
 */
package oracle.aurora.namespace.shell;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NameParser;
import javax.naming.NamingException;

import oracle.aurora.namespace.SessionBasedContext;
import oracle.aurora.namespace.SessionInitialContext;
import oracle.aurora.naming.ChainProperties;

public abstract class ToolImpl implements Tool {

   /**
    * Shared with SessionBasedContext and used by constructors that parse names before any working
    * directory exists.
    */
   public final static NameParser PARSER = SessionBasedContext.PARSER;
   public Properties environment;
   public WorkingDirectory wd;

   public String description() throws ToolsException {
      return(msg(getClass().getName() + ".description"));
   }

   protected void error(String message)
   throws ToolsException {
      throw new ToolsException(message);
   }

   protected void fail0(String key)
   throws ToolsException {
      String msg = msg(key, null);
      throw new ToolsException(msg);
   }

   /**
    * A null info becomes the string "null" so MessageFormat receives a value for placeholder {0};
    * fail2 and fail3 do the same for each parameter.
    */
   protected void fail1(String key, String info)
   throws ToolsException {
      Object[] info_parms = { info == null ? "null" : info };
      String msg = msg(key, info_parms);
      throw new ToolsException(msg);
   }

   protected void fail2(String key, String info1, String info2)
   throws ToolsException {
      Object[] info_parms = { info1 == null ? "null" : info1,
      info2 == null ? "null" : info2 };
      String msg = msg(key, info_parms);
      throw new ToolsException(msg);
   }

   protected void fail3(String key, String info1, String info2, String info3)
   throws ToolsException {
      Object[] info_parms = { info1 == null ? "null" : info1,
      info2 == null ? "null" : info2,
      info3 == null ? "null" : info3 };
      String msg = msg(key, info_parms);
      throw new ToolsException(msg);
   }

   private void getConnection()
   throws ToolsException {
   }

   /**
    * Loaded lazily by get_property or msg and shared by every tool. If loading fails it stays
    * null, so the next call tries again.
    */
   private static ResourceBundle bundle;

   final public static String messageFile = "oracle.aurora.namespace.shell.Message";

   /**
    * Unlike msg, a missing message file here throws instead of returning text.
    */
   String get_property(String key) throws ToolsException {
      if (bundle == null) {
         // see if we can find the message file
         try {
            bundle = ResourceBundle.getBundle(messageFile);
         } catch (Exception e) {
            throw new ToolsException("Tools default properties file '" +
                                     messageFile +
                                      "' is missing.");
        }
     }
    return bundle.getString(key);
  }

  public String help()
  throws ToolsException {
    return msg(getClass().getName() + ".help");
  }

  /**
   * Uses the system properties object itself as the environment rather than a chained layer.
   */
  public void initialize()
  throws NamingException {
    environment = System.getProperties();
    wd = new WorkingDirectoryImpl(environment, new SessionInitialContext(environment));
  }

  /**
   * Makes this tool use the same working directory and environment objects as the given tool, and
   * returns this for chaining.
   */
  public ToolImpl initializeFrom(ToolImpl tool)
  {
    wd = tool.wd;
    environment = tool.environment;
    return this;
  }

  public abstract void invoke() throws NamingException;

  public void invoke(Properties env, WorkingDirectory wd, String[] argv)
  throws NamingException {
    /* Since can be requested to run a tool multiple times
     * must create a new environment for each invocation
     */
    environment = new ChainProperties(env);
    this.wd = wd;
    // environment must be set before parseStdArgs because -user and -password write credentials
    // into it. Standard switches are removed before the subclass's parseArgs sees the arguments.
    parseArgs(parseStdArgs(argv));
    invoke();
  }

  // Only used by tools that are invoked directly from command line
  public void invoke(String[] argv)
  throws NamingException {
    Properties env = System.getProperties();
    WorkingDirectory theWd = new WorkingDirectoryImpl(env, new SessionInitialContext(env));
    invoke(env, theWd, argv);
  }

  /**
   * Reports whether index is past the end; for a length-2 array, index 2 gives true and index 1
   * gives false.
   */
  protected boolean last(Object[] array, int index) {
    return(array.length <= index);
  }

  protected String msg(String key) throws ToolsException {
    return msg(key, null);
  }

  /**
   * Never throws for a missing bundle or key: it returns explanatory text instead. For key "X"
   * with args {"a"}, a missing key yields "Message [X] not found in '…': {a}".
   */
  protected static String msg(String key, Object[] args) throws ToolsException {
    String text;
     if (bundle == null) {
         // see if we can find the message file
         try {
            bundle = ResourceBundle.getBundle(messageFile);
         } catch (Exception e) {
            return("Message file '" +
                                      messageFile +
                                      "' is missing.");
        }
     }
     try {
        text = bundle.getString(key);
        text = MessageFormat.format(text, args);
     } catch (java.lang.Exception e) {
        text = "Message [" + key + "] not found in '" + messageFile + "'" + ":";
        if (args != null) {
           for (int i = 0; i < args.length; i++) {
              text += " {"+ args[i] +"}";
           }
        }
     }
     return(text);
  }

  protected abstract void parseArgs(String[] argv) throws NamingException;

   public String version()
   throws ToolsException {
      return(msg(getClass().getName() + ".version"));
   }

   /**
    * The count is taken before any token is consumed, and StringTokenizer skips empty fields, so
    * "a,,b" gives {"a","b"}.
    */
   protected String[] parseCommaDelimited(String string) {
      StringTokenizer tokes = new StringTokenizer(string, ",");
      int numTokes = tokes.countTokens();
      String[] parsed = new String[tokes.countTokens()];

      for (int i = 0; i < numTokes; i++) {
         parsed[i] = tokes.nextToken();
      }
      return parsed;
   }

   /* Remove those "-" type switches that are handled in this parent
    * class, after processing them
    */
   protected String[] parseStdArgs(String[] argv) throws NamingException {
      Vector argsLeft = new Vector();
      for (int i = 0; i < argv.length; i++) {
         // -help, -description and -version abort the command, carrying the requested text in the
         // thrown exception.
         if (argv[i].equals("-help") || argv[i].equals("-h")) {
            error(help());
         } else if (argv[i].equals("-description") || argv[i].equals("-d")) {
            error(description());
         } else if (argv[i].equals("-version") || argv[i].equals("-v")) {
            error(version());
         } else if (argv[i].equals("-user") || argv[i].equals("-u")) {
            ++i;
            if (i==argv.length) {
               fail0("MISSING_USERNAME");
            }
            if (argv[i].indexOf("/") < 0) {
               // then its JUST the user name provided
               environment.put(Context.SECURITY_PRINCIPAL, argv[i]);
            } else {
               // The text is split at the first "/": "u/p/q" sets principal "u" and credentials
               // "p/q".
               String uName = argv[i].substring(0, argv[i].indexOf("/"));
               String pwd = argv[i].substring(argv[i].indexOf("/") + 1);
               environment.put(Context.SECURITY_PRINCIPAL, uName);
               environment.put(Context.SECURITY_CREDENTIALS, pwd);
            }
         } else if (argv[i].equals("-password") || argv[i].equals("-p")) {
            ++i;
            // A switch at the end of argv with no value aborts through fail0.
            if (i==argv.length) {
               fail0("MISSING_PASSWORD");
            }
            environment.put(Context.SECURITY_CREDENTIALS, argv[i]);
         } else {
            argsLeft.addElement(argv[i]);
         }
      }
    String result[] = new String[argsLeft.size()];
    argsLeft.copyInto(result);
    return(result);
  }

  /**
   * The environment is rebuilt as a new chain over system properties, and every bundle key is
   * copied into it as a string, replacing any earlier layer.
   */
  protected void source(String file)
  throws ToolsException {
    ResourceBundle bundle = null;
    try {
      bundle = ResourceBundle.getBundle(file);
    } catch (Exception e) {
      throw new ToolsException("Properties file '" +
                               file +
                                "' is missing.");
    }
    String key;
    Enumeration keys = bundle.getKeys();
    environment = new ChainProperties(System.getProperties());
    while(keys.hasMoreElements()) {
      key = (String)keys.nextElement();
      environment.put(key, bundle.getString(key));
    }
  }

  public String usage()
  throws ToolsException {
    return(msg(getClass().getName() + ".usage"));
  }

}
