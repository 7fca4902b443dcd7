/*
 * Runs a Java class's static main from the shell. parseArgs takes the class name, an optional
 * "-schema name" pair right after it, and the arguments to pass on. invoke resolves the class in
 * that schema, or in the current schema, and calls main reflectively with no receiver. Failures
 * are reported as EXECUTIONER_ERROR, using the target exception when main itself throws.
 */
package oracle.aurora.namespace.shell;

import java.lang.reflect.InvocationTargetException;

import javax.naming.NamingException;

import oracle.aurora.rdbms.DbmsJava;
import oracle.aurora.rdbms.Schema;

public class Java extends ToolImpl {

    public String className;
    public String schema;
    public String[] args;
    static final String EXEC_NAME  = "/etc/execute";
    static final String MAIN = "main";


  public void invoke() throws NamingException {
    try {
      Class c = (schema == null) ? DbmsJava.classForNameAndSchema(className, Schema.currentSchema())
                                 : DbmsJava.classForNameAndSchema(className, schema);
      c.getMethod(MAIN, new Class[] { String[].class }).invoke(null, new Object[] { args });
    } catch (InvocationTargetException e) {
      fail2("EXECUTIONER_ERROR", className, e.getTargetException().toString());
    } catch (Exception e) {
      fail2("EXECUTIONER_ERROR", className, e.toString());
    }
  }


  protected void parseArgs(String[] argv) throws ToolsException {

    /* /check for class name.  if there, then get it */

    if (argv.length == 0) error(usage());
    className = argv[0];

    // For {"Foo", "-schema", "S", "x"} this gives schema S and args {"x"}. With only {"Foo",
    // "-schema"}, the flag is not recognised and args is {"-schema"}.
    if (argv.length > 2 && argv[1].equals("-schema")){
      schema = argv[2];
      /* create string array */
      this.args = new String[argv.length - 3];
      System.arraycopy(argv, 3, this.args, 0, (argv.length-3));
      return;
    }

    /* create string array */
    this.args = new String[argv.length - 1];
    System.arraycopy(argv, 1, this.args, 0, (argv.length-1));
  }
}
