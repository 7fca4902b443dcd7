package oracle.aurora.namespace.shell;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NamingException;

import com.sun.server.realm.User;

import oracle.aurora.mts.session.Session;
import oracle.aurora.namespace.SessionBasedContext;
import oracle.aurora.namespace.SessionBasedReference;
import oracle.aurora.realm.UniqueIdUser;

/**
 *  Support tool for the manipulation of access control lists (ACLs). Each ACL names
 *  a user-schema that has been given some combination of read, write, and execute access.
 *  The tool allows those permissions to be adjusted.
 */

public class Chmod extends ToolImpl {

    /**
     *  The name of the object whose permissions we're manipulating.
     */
    public Name name;
    /**
     *  The list of user-schemas to whom read permission is given. This will be an empty array
     *  if no user-schemas were given read permission.
     */
    public String[] read_add = new String[0];
    /**
     *  The list of user-schemas to whom write permission is given. This will be an empty array
     *  if no user-schemas were given write permission.
     */
    public String[] write_add = new String[0];
    /**
     *  The list of user-schemas to whom execute permission is given. This will be an empty array
     *  if no user-schemas were given execute permission.
     */
    public String[] execute_add = new String[0];
    /**
     *  The list of user-schemas from whom read permission is removed. This will be an empty array
     *  if no user-schemas had read permission removed.
     */
    public String[] read_remove = new String[0];
    /**
     *  The list of user-schemas from whom write permission is removed. This will be an empty array
     *  if no user-schemas had write permission removed.
     */
    public String[] write_remove = new String[0];
    /**
     *  The list of user-schemas from whom execute permission is removed. This will be an empty array
     *  if no user-schemas had execute permission removed.
     */
   public String[] execute_remove = new String[0];

  public Chmod() { }


  /**
   *  Construct and execute an invocation of the Chmod tool. Each permission argument is a
   *  comma-delimited list of usernames.
   *  @param name name whose permissions are being changed
   *  @param read_add usernames to be given read permission
   *  @param read_remove usernames to have read permission removed
   *  @param write_add usernames to be given write permission
   *  @param write_remove usernames to have write permission removed
   *  @param execute_add usernames to be given execute permission
   *  @param execute_remove usernames to have execute permission removed
   */
  public Chmod (
    String name,
    String read_add,
    String read_remove,
    String write_add,
    String write_remove,
    String execute_add,
    String execute_remove) throws NamingException
  {
    // Made outside the shell, the tool starts from its own working directory.
    initialize();
    this.name = wd.parse(name);
    // A null list is passed on as an empty string rather than as null.
    this.read_add = parseCommaDelimited((read_add == null) ? "" : read_add);
    this.read_remove = parseCommaDelimited((read_remove == null) ? "" : read_remove);
    this.write_add = parseCommaDelimited((write_add == null) ? "" : write_add);
    this.write_remove = parseCommaDelimited((write_remove == null) ? "" : write_remove);
    this.execute_add = parseCommaDelimited((execute_add == null) ? "" : execute_add);
    this.execute_remove = parseCommaDelimited((execute_remove == null) ? "" : execute_remove);
    // Building this object applies the change at once. Failures from invoke propagate as
    // NamingException.
    invoke();
  }


  /**
   *  Construct and execute an invocation of the Chmod tool. This constructor supplies all the
   *  permissions as arrays of strings, each string naming a user-schema that will be permitted.
   */
  public Chmod (
    String name,
    String[] read_add,
    String[] read_remove,
    String[] write_add,
    String[] write_remove,
    String[] execute_add,
    String[] execute_remove) throws NamingException
  {
    // Made outside the shell, the tool starts from its own working directory.
    initialize();
    this.name = wd.parse(name);
    // A single empty array is shared by every null argument; it has no elements to alter.
    String [] nullArray = new String[0];
    this.read_add = (read_add == null) ? nullArray : read_add;
    this.read_remove = (read_remove == null) ? nullArray : read_remove;
    this.write_add = (write_add == null) ? nullArray : write_add;
    this.write_remove = (write_remove == null) ? nullArray : write_remove;
    this.execute_add = (execute_add == null) ? nullArray : execute_add;
    this.execute_remove = (execute_remove == null) ? nullArray : execute_remove;
    invoke();
  }

  /**
   *  Sets the rights of the named context or reference, unfollowed, to its present rights merged
   *  with the schemas added and removed.
   */
  public void invoke() throws ToolsException {
    try {
      Object obj = wd.lookupLink(name);
      if (obj instanceof SessionBasedContext) {
        SessionBasedContext ctx = (SessionBasedContext) obj;
        ctx.setReadRights(users(ctx.getReadRights(), read_add, read_remove));
        ctx.setWriteRights(users(ctx.getWriteRights(), write_add, write_remove));
        ctx.setExecuteRights(users(ctx.getExecuteRights(), execute_add, execute_remove));
      } else {
        SessionBasedReference ref = (SessionBasedReference) obj;
        ref.setReadRights(users(ref.getReadRights(), read_add, read_remove));
        ref.setWriteRights(users(ref.getWriteRights(), write_add, write_remove));
        ref.setExecuteRights(users(ref.getExecuteRights(), execute_add, execute_remove));
      }
    } catch (Exception e) {
      fail2("NAMING_EXCEPTION", name.toString(), e.getMessage());
    }
  }


  /**
   *  The users of base, with the schemas of add and without those of remove. A schema already in
   *  base keeps its user; others are looked up by name in the session's realm.
   */
  private UniqueIdUser[] users(User[] base, String[] add, String[] remove) throws Exception {
    Hashtable known = new Hashtable();
    String[] names = new String[base.length];
    for (int i=0; i<base.length; i++) {
      names[i] = base[i].getName();
      known.put(names[i].toUpperCase(), base[i]);
    }
    String[] merged = merge(names, add, remove);
    UniqueIdUser[] users = new UniqueIdUser[merged.length];
    for (int i=0; i<merged.length; i++) {
      User user = (User) known.get(merged[i]);
      users[i] = (UniqueIdUser) (user != null ? user : Session.THIS_SESSION.sessionRealm().getUser(merged[i]));
    }
    return users;
  }


  /**
   * A case-insensitive set keyed by the upper-cased name. Removals run last, so a name in both add
   * and remove ends up removed. For example, base {"scott"}, add {"Alice"}, remove {"SCOTT"} gives
   * {"ALICE"}.
   */
  private String[] merge(String[] base, String[] add, String[] remove) {
    Dictionary set = new Hashtable();
    for (int i=0; i<base.length; i++) set.put(base[i].toUpperCase(), base[i]);
    for (int i=0; i<add.length; i++) set.put(add[i].toUpperCase(), add[i]);
    for (int i=0; i<remove.length; i++) set.remove(remove[i].toUpperCase());
    Enumeration e = set.keys();
    String[] rslt = new String[set.size()];
    // The result holds the upper-cased keys, not the original spelling. Its order follows
    // Hashtable enumeration, not the input order.
    for (int i=0; i<rslt.length; i++) rslt[i] = (String) e.nextElement();
    return rslt;
  }


  /** Support method to parse arguments from the command line. It handles command line requests to
   *  adjust permissions. */
  protected void parseArgs(String[] argv) throws NamingException {
    boolean something = false;
    int i;
    // Options may come in any order. A repeated option replaces the earlier list rather than
    // adding to it. The first argument that is not an option ends the loop and names the object;
    // any later arguments are ignored.
    for (i=0; i<argv.length; i++) {
      if (argv[i].equals("+r")) {
        // Pre-increment moves to the option's value. An option given as the last argument is a
        // usage error.
        if (++i == argv.length) error(usage());
        read_add = parseCommaDelimited(argv[i]);
      } else if (argv[i].equals("-r")) {
        if (++i == argv.length) error(usage());
        read_remove = parseCommaDelimited(argv[i]);
      } else if (argv[i].equals("+w")) {
        if (++i == argv.length) error(usage());
        write_add = parseCommaDelimited(argv[i]);
      } else if (argv[i].equals("-w")) {
        if (++i == argv.length) error(usage());
        write_remove = parseCommaDelimited(argv[i]);
      } else if (argv[i].equals("+e")) {
        if (++i == argv.length) error(usage());
        execute_add = parseCommaDelimited(argv[i]);
      } else if (argv[i].equals("-e")) {
        if (++i == argv.length) error(usage());
        execute_remove = parseCommaDelimited(argv[i]);
      } else {
        break;
      }
      something = true;
    }

    // Options with no object name following them is also a usage error.
    if (argv.length == i) error(usage());
    name = wd.parse(argv[i]);
  }
}
