package oracle.aurora.namespace.shell;

import javax.naming.Name;
import javax.naming.NamingException;

public class Chown extends ToolImpl {

  public Name name;
  public String schema;

  public Chown() { }


  public Chown(String owner, String name) throws NamingException {
    this.schema = owner;
    this.name = wd.parse(name);
    invoke();
  }


  public void invoke() throws ToolsException {

  }



  protected void parseArgs(String[] argv) throws NamingException {
    if (argv.length != 2) error(usage());
    // The schema is upper-cased here, but the constructor keeps the owner as given. Exactly two
    // arguments are taken: schema, then name.
    schema = argv[0].toUpperCase();
    name = wd.parse(argv[1]);
  }
}
