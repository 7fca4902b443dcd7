/*
 * Changes the owner of a named context or reference to the user that the current session's realm
 * returns for a schema. The constructor sets the fields and runs invoke at once. parseArgs needs
 * exactly two arguments, the schema and then the name. Any exception is reported as CANNOT_CHOWN.
 */
package oracle.aurora.namespace.shell;

import javax.naming.Name;
import javax.naming.NamingException;

import com.sun.server.realm.User;

import oracle.aurora.mts.session.Session;
import oracle.aurora.namespace.SessionBasedContext;
import oracle.aurora.namespace.SessionBasedReference;

public class Chown extends ToolImpl {

  public Name name;
  public String schema;

  public Chown() { }


  public Chown(String owner, String name) throws NamingException {
    this.schema = owner;
    // Made outside the shell, the tool starts from its own working directory.
    initialize();
    this.name = wd.parse(name);
    invoke();
  }


  /**
   * Gives the named context or reference, unfollowed, to the schema's user.
   */
  public void invoke() throws ToolsException {
    try {
      User owner = Session.THIS_SESSION.sessionRealm().getUser(schema);
      Object obj = wd.lookupLink(name);
      if (obj instanceof SessionBasedContext)
        ((SessionBasedContext) obj).setOwner(owner);
      else
        ((SessionBasedReference) obj).setOwner(owner);
    } catch (Exception e) {
      fail2("CANNOT_CHOWN", name.toString(), e.getMessage());
    }
  }



  protected void parseArgs(String[] argv) throws NamingException {
    if (argv.length != 2) error(usage());
    // The command line upper-cases the schema, while the constructor passes the owner to getUser
    // as given.
    schema = argv[0].toUpperCase();
    name = wd.parse(argv[1]);
  }
}
