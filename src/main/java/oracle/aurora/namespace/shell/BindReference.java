/*
 * Binds a session-based reference into the namespace as a shell tool. A constructor or parseArgs
 * fills the public fields. invoke then removes any old binding when rebind is set, creates a
 * missing parent directory, and binds the reference that reference() builds from those fields.
 * Errors go through fail1 with a message key and a name or message.
 */
package oracle.aurora.namespace.shell;

import java.util.Vector;

import javax.naming.BinaryRefAddr;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import oracle.aurora.namespace.SessionBasedReference;
import oracle.aurora.namespace.SessionInitialContext;

public class BindReference extends ToolImpl {

    public Name objectName;
    /**
     * Set only by the constructors that take it, and never by parseArgs. reference() marks the
     * reference shared only when this is true.
     */
    public boolean shared = false;
    public boolean rebind = false;
    public String className;
    public String classFactory;
    public String classFactoryLocation;
    /**
     * Every constructor replaces a null argument with an empty Vector, so addAddress and
     * reference() never see null.
     */
    public Vector addrs = new Vector();
    public boolean isContext = false;
    public String[] grants;

  public BindReference() {
  }


  public BindReference(
    String objectName,
    boolean rebind,
    String className,
    String classFactory,
    String classFactoryLocation,
    Vector addrs,
    boolean isContext,
    String[] grants) throws NamingException
  {
    // The String constructors parse with PARSER. parseArgs and setObjectName parse against the
    // working directory wd instead.
    this.objectName = PARSER.parse(objectName);
    this.rebind = rebind;
    this.className = className;
    this.classFactory = classFactory;
    this.classFactoryLocation = classFactoryLocation;
    // The caller's Vector itself is kept, so later addAddress calls add to it too.
    this.addrs = addrs;
    if (addrs == null) this.addrs = new Vector();
    this.isContext = isContext;
    this.grants = grants;
  }


  public BindReference(
    String objectName,
    boolean rebind,
    boolean shared,
    String className,
    String classFactory,
    String classFactoryLocation,
    Vector addrs,
    boolean isContext,
    String[] grants) throws NamingException
  {
    this.objectName = PARSER.parse(objectName);
    this.rebind = rebind;
    this.shared = shared;
    this.className = className;
    this.classFactory = classFactory;
    this.classFactoryLocation = classFactoryLocation;
    this.addrs = addrs;
    if (addrs == null) this.addrs = new Vector();
    this.isContext = isContext;
    this.grants = grants;
  }


  public BindReference(
    Name objectName,
    boolean rebind,
    String className,
    String classFactory,
    String classFactoryLocation,
    Vector addrs,
    boolean isContext,
    String[] grants)
  {
    this.objectName = objectName;
    this.rebind = rebind;
    this.className = className;
    this.classFactory = classFactory;
    this.classFactoryLocation = classFactoryLocation;
    this.addrs = addrs;
    if (addrs == null) this.addrs = new Vector();
    this.isContext = isContext;
    this.grants = grants;
  }


  public BindReference(
    Name objectName,
    boolean rebind,
    boolean shared,
    String className,
    String classFactory,
    String classFactoryLocation,
    Vector addrs,
    boolean isContext,
    String[] grants)
  {
    this.objectName = objectName;
    this.rebind = rebind;
    this.shared = shared;
    this.className = className;
    this.classFactory = classFactory;
    this.classFactoryLocation = classFactoryLocation;
    this.addrs = addrs;
    if (addrs == null) this.addrs = new Vector();
    this.isContext = isContext;
    this.grants = grants;
  }


  public void addAddress(RefAddr addr) {
    addrs.addElement(addr);
  }


  byte[] bytesFrom(String value) {
    return null;
  }


  public void invoke() throws ToolsException {

    /**
     *  /remove the named object if it exists
     */
    if (rebind) {
      // Rm runs with this tool's settings, and any NamingException from it is ignored so the bind
      // below still runs.
      try {
        new Rm(objectName).initializeFrom(this).invoke();
      } catch (NamingException ex) {
      }
    }

    /**
     *  /check for the parent directory; create it if missing
     */
    try {
      // This lookup only checks the parent. A NamingException leads to creating the leading part
      // of the name with Mkdir. A ClassCastException means that part is bound to something other
      // than a context.
      wd.lookupParent(objectName);
    } catch (NamingException ex1) {
      Name name = wd.lead(objectName);
      try {
        new Mkdir(name, true).initializeFrom(this).invoke();
      } catch (NamingException ex3) {
        fail1("CANNOT_MAKEDIR", ex3.getMessage());
      }
    } catch (ClassCastException ex2) {
      fail1("NOT_A_DIRECTORY", wd.lead(objectName).toString());
    }

    /**
     *  /bind reference into database
     */

    try {
      // The parent is looked up again because Mkdir may just have made it. bind does not replace
      // an existing entry, which is why rebind removes it first. NoPermissionException must be
      // caught before NamingException because it is a subclass.
      Context parent = wd.lookupParent(objectName);
      parent.bind(wd.last(objectName), reference());
    } catch (ClassCastException ex1) {
      fail1("NOT_A_DIRECTORY", wd.lead(objectName).toString());
    } catch (NoPermissionException ex2) {
      fail1("NO_PERMISSION_TO_CREATE_OBJECT", objectName.toString());
    } catch (NamingException ex) {
      fail1("CANNOT_CREATE_OBJECT", ex.getMessage());
    }
  }


  /**
   * Exits with status 0 on success. On a NamingException it prints the message to standard error
   * and exits with status 1.
   */
  public static void main(String args[]) {
    try {
      new BindReference().invoke(args);
    } catch (NamingException e) {
      System.err.println();
      System.err.println(e.getMessage());
      System.exit(1);
    }
    System.exit(0);
  }


  /**
   * Reads arguments in a fixed order: the name, which must not start with '-', then optional
   * -context, optional -rebind, and a required -class or -c with its value. After that, parsing
   * stops wherever last(argv, i) holds. Otherwise -factory or -f must come next, then an optional
   * -location or -l, then address triples.
   */
  protected void parseArgs(String[] argv) throws ToolsException {

    if (argv.length == 0) error(usage());

    int i = 0;

    if (last(argv, i)) error(usage());
    if (argv[i].startsWith("-")) error(usage());
    try {
      objectName = wd.parse(argv[i]);
      i++;
    } catch (NamingException ex) {
      throw new ToolsException(
           "Unable to parse name: "
        + argv[i]);
    }

    if (last(argv, i)) error(usage());
    if (argv[i].equals("-context")) {
      isContext = true;
      i++;
    }

    if (last(argv, i)) error(usage());
    if (argv[i].equals("-rebind")) {
      rebind = true;
      i++;
    }

    if (last(argv, i)) error(usage());
    if (argv[i].equals("-class") || argv[i].equals("-c")) {
      if (last(argv, i + 1)) fail0("Missing class name");
      className = argv[++i];
      i++;
    } else {
      error(usage());
    }

    if (last(argv, i)) return;
    if (argv[i].equals("-factory") || argv[i].equals("-f")) {
      if (last(argv, i + 1)) fail0("Missing class factory name");
      classFactory = argv[++i];
      i++;
    } else {
      error(usage());
    }

    if (last(argv, i)) return;
    if (argv[i].equals("-location") || argv[i].equals("-l")) {
      if (last(argv, i + 1)) fail0("Missing class factory location URL");
      classFactoryLocation = argv[++i];
      i++;
    }

    if (last(argv, i)) return;
    // Each pass reads a flag, a type name and its content. For "-string host db1" it adds
    // StringRefAddr("host", "db1"), and the loop's own i++ steps past the content. Any flag except
    // -binary gives a string address. The first argument without '-' ends the loop, and anything
    // after it is ignored.
    for ( ; i<argv.length; i++) {
      boolean isBinary = false;
      if (!argv[i].startsWith("-")) break;
      if (argv[i].equals("-binary")) isBinary = true;
      if (argv[i].equals("-string") && isBinary) error(usage());
      i++;
      if (last(argv, i)) fail0("Missing reference type name");
      String typeName = argv[i++];
      if (last(argv, i)) fail1("Missing reference content",typeName);
      if (isBinary) {
        addAddress(new BinaryRefAddr(typeName, bytesFrom(argv[i])));
      } else {
        addAddress(new StringRefAddr(typeName, argv[i]));
      }
    }
  }


  /**
   * Built from the current field values, so every field must be set before invoke.
   */
  Reference reference() throws NamingException {
    SessionBasedReference ref =
      SessionInitialContext.getReferenceFactory().create(
        className,
        addrs,
        classFactory,
        classFactoryLocation,
        isContext);
      // Only a true flag is applied; false leaves whatever sharing the factory gave.
      if (shared) ref.setShared(true);
      return ref;
  }


  public void setObjectName(String name) throws NamingException {
    objectName = wd.parse(name);
  }
}
