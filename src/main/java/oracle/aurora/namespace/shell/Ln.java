/*
 * Binds a second name to the object already bound at from, found without following links. When to
 * is null, it defaults to from's last component. A lookup or bind failure inside the try is
 * reported as CANNOT_LINK. A NamingException from the first parent lookup propagates from invoke.
 */
package oracle.aurora.namespace.shell;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;

public class Ln extends ToolImpl {

  public Name from;
  public Name to;

  public Ln() {
  }

  public Ln(String from, String to) throws NamingException {
    this.from = PARSER.parse(from);
    this.to = PARSER.parse(to);
  }


  public Ln(Name from, Name to) {
    this.from = from;
    this.to = to;
  }


  public void invoke() throws NamingException {
    Context fromDir = wd.lookupParent(from);
    if (to == null) to = wd.last(from);
    try {
      Object obj = fromDir.lookupLink(wd.last(from));
      wd.lookupParent(to).bind(wd.last(to), obj);
    } catch (NamingException ex) {
      fail3("CANNOT_LINK", from.toString(), to.toString(), ex.getMessage());
    }
  }


  protected void parseArgs(String[] argv) throws NamingException {
    if (argv.length == 0 || argv.length > 2) error(usage());
    if (argv.length > 0) from = wd.parse(argv[0]);
    if (argv.length > 1) to = wd.parse(argv[1]);
  }

}
