/*
 * Loads realms by name from property files in a realm home directory, caches each loaded instance,
 * and declares the abstract user, group and ACL operations that concrete realms implement. On a
 * cache miss, get reads the realm's file, creates the class named by its classname property, calls
 * init with all the file's properties, and only then names and caches the instance. The base init
 * checks the directory property and records it as the realm directory. verifyNotInPolicies uses
 * the abstract group and ACL lookups to refuse a principal that is still referenced.
 */
package com.sun.server.realm;

import com.sun.server.util.ExProperties;
import com.sun.server.util.LocalStringManagerImpl;

import java.security.acl.Group;

/**
 * The Realm class encapsulates the authentication and authorization
 * database.
 *
 */

public abstract class Realm implements com.sun.server.util.Sortable
{
  /**
   * Filled lazily by getRealmParentDir and kept for every later call.
   */
  private static String realmParentDir;

  /**
   * The realms instantiated so far, by name.
   */
  private static java.util.Hashtable loadedRealms = new java.util.Hashtable();

  /**
   * Set by get only after init has returned, so getName and toString return null while a subclass
   * init is still running.
   */
  private String myName;
  /**
   * Assigned at most once, through setRealmDir; a second assignment throws.
   */
  private java.io.File realmDir;

  /**
   * Created from this realm's class, so each realm reads the strings of its own class's package.
   */
  private LocalStringManagerImpl localStrings;

  protected Realm()
  {
  }

  public abstract java.security.acl.Acl addAcl(String name, java.security.Principal owner)
    throws BadRealmException;

  public abstract java.security.acl.Group addGroup(String name)
    throws BadRealmException, com.sun.server.realm.InUseException;

  /**
   * Under a security manager, the caller must be allowed to read the realm home.
   */
  private static void checkRealmAccess()
  {
    SecurityManager security = System.getSecurityManager();
    if (security != null)
      security.checkRead(getRealmParentDir());
  }

  public int compareTo(Object realm) {
    // A non-Realm argument, including null, returns 1, so this realm counts as the greater one.
    if (!(realm instanceof Realm)) {
      return 1;
    }
    
    String value;
    Realm r = (Realm)realm;

    int temp;
    // Orders by auth type first and by name only on a tie; for example, two realms with the same
    // auth type named alpha and beta give a negative result for alpha.compareTo(beta).
    value = r.getAuthType();
    if ((temp = getAuthType().compareTo(value)) != 0) {
      return temp;
    }

    value = r.getName();
    return getName().compareTo(value);
  }
  
  public abstract void deleteUser(String user)
    throws NoSuchUserException, BadRealmException, com.sun.server.realm.InUseException;

  /**
   * The realm of that name: the first call instantiates it from the file of that name in the
   * realm home (see instantiate), later calls return the same instance.
   */
  public static Realm get(String name)
    throws NoSuchRealmException, BadRealmException
  {
    checkRealmAccess();
    // The cache stays locked for the whole lookup and load, so concurrent calls for one name get a
    // single instance, but a slow load also delays every other get.
    synchronized (loadedRealms) {
      Realm r = (Realm) loadedRealms.get(name);
      if (r == null) {
	try {
	  r = instantiate(new java.io.File(getRealmParentDir(), name));
	}
	catch (java.io.FileNotFoundException e) {
	  // Reports the realm name rather than a file message; since the failure happens before put,
	  // nothing is cached and a later call tries again.
	  throw new NoSuchRealmException(name);
	}
	// Named after init succeeds and before caching, so every cached realm has a name.
	r.setName(name);
	loadedRealms.put(name, r);
      }
      return r;
    }
  }

  public abstract java.security.acl.Acl getAcl(String name)
    throws com.sun.server.realm.NoSuchAclException, BadRealmException;

  public abstract java.util.Enumeration getAclNames() throws BadRealmException;

  public String getAuthType()
  {
    // Each realm class can supply its own realm.auth_type string from its package's local strings;
    // without one it is Unknown, which then decides the ordering in compareTo.
    return localStrings().getLocalString(
	"realm.auth_type", "Unknown"
	);
  }

  public abstract java.security.Principal getDefaultAclOwner() throws BadRealmException;

  public abstract java.security.acl.Group getGroup(String name)
    throws BadRealmException, NoSuchGroupException;

  public abstract java.util.Enumeration getGroupNames() throws BadRealmException;

  public final String getName() { return myName; }

  public java.io.File getRealmDir() { return realmDir; }

  /**
   * Lists only plain files directly under the parent directory; subdirectories are skipped. Each
   * name is the file name alone. A missing parent directory lists nothing.
   */
  public static java.util.Enumeration getRealmNames()
  {
    checkRealmAccess();

    java.io.File tmp = new java.io.File(getRealmParentDir());
    String[] children = tmp.list();
    if (children == null)	// no realm home: no realms
      children = new String[0];

    java.util.Vector v = new java.util.Vector();

    for (int i = 0; i < children.length; i++) {
      // Rebuilds each child's full path as parent, separator and name so isFile tests the real
      // entry; the buffer is sized to exactly that length.
      StringBuffer buf = new StringBuffer(
	getRealmParentDir().length() + 1 + children[i].length()
	);
      buf.append(getRealmParentDir());
      buf.append(java.io.File.separatorChar);
      buf.append(children[i]);

      tmp = new java.io.File(buf.toString());
      if (tmp.isFile()) {
	v.addElement(children[i]);
      }
    }
    return v.elements();
  }

  private static String getRealmParentDir()
  {
      if (realmParentDir == null) {
	  // Read inside doPrivileged so callers lacking property permission still resolve the home;
	  // when the property is unset, /realms is used.
	  realmParentDir =
	      java.security.AccessController.doPrivileged(
		  new sun.security.action.GetPropertyAction(
		      "java.server.realm.home"
	  ));

	  if (realmParentDir == null)
              realmParentDir = "/realms";

      }
      return realmParentDir;
  }

  public abstract User getUser(String name)
    throws NoSuchUserException, BadRealmException;

  public abstract java.util.Enumeration getUserNames() throws BadRealmException;

  protected void init(java.util.Properties props)
    throws BadRealmException, NoSuchRealmException
  {
    // Precondition: the directory property names an existing directory; otherwise a localized
    // NoSuchRealmException is thrown and realmDir stays unset.
    String path = props.getProperty("directory");
    java.io.File directory = new java.io.File(path);
    if (!directory.isDirectory()) {

          String message = localStrings().getLocalString(
	    "realm.bad_realm_dir",
	    "Internal Error:  The directory property of this realm has an illegal value, {0}.",
	    new Object[] { path }
	  );

      throw new NoSuchRealmException(message);
    }
    // Subclasses overriding init should reach this call once; if they set realmDir themselves
    // first, this call throws.
    setRealmDir(directory);
  }

  private static Realm instantiate(java.io.File f)
    throws NoSuchRealmException, BadRealmException,
	java.io.FileNotFoundException
  {
    try {
      if (!f.exists() || !f.isFile()) {
	// Lets get turn a missing or non-file entry into NoSuchRealmException carrying the realm name.
	throw new java.io.FileNotFoundException();
      }

      java.io.BufferedReader in =
          new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream(f)));

      ExProperties props = new ExProperties();
	  // The whole property set goes to init, so the directory entry and any realm-specific keys
	  // share one file.
	  props.load(in);

      String classname = props.getProperty("classname");
      
      Class realmClass = oracle.aurora.util.ClassForName.lookupClass_default(classname);

      // This requires a default constructor.

      Object obj = realmClass.newInstance();

      // A classname that is not a Realm fails here with ClassCastException, which passes through
      // the runtime catch unchanged.
      Realm r = (Realm)obj;

      r.init(props);
      return r;
    }
    catch (java.io.FileNotFoundException e) {
      // The realm and runtime exceptions are rethrown as they are so the final catch does not wrap
      // them.
      throw e;
    }
    catch (NoSuchRealmException e) {
      throw e;
    }
    catch (BadRealmException e) {
      throw e;
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      // Other checked failures, such as reading the file or creating the class, become
      // NoSuchRealmException; toString supplies the text when the exception carries no message.
      String mesg = e.getLocalizedMessage();
      if (mesg == null) mesg = e.toString();
      throw new NoSuchRealmException(mesg);
    }
  }

  protected LocalStringManagerImpl localStrings()
  {
    if (localStrings == null) {
      // Created on first use so it is bound to the runtime subclass rather than to Realm.
      localStrings = new LocalStringManagerImpl(this.getClass());
    }
    return localStrings;
  }

  public static void logError(Exception e, String message)
  {
    oracle.aurora.mts.log.TraceLog log = oracle.aurora.mts.session.Session.getErrorLog();
    // Holding the log lock keeps each message next to its exception when several threads log at
    // once.
    synchronized (log) {
      log.write(2, message);
      log.write(2, e);
    }
  }

  public static void logError(String message)
  {
	  oracle.aurora.mts.session.Session.getErrorLog().write(2, message);
  }

  public abstract void removeAcl(String name)
    throws com.sun.server.realm.NoSuchAclException, BadRealmException;

  public abstract boolean removeGroup(String name)
    throws BadRealmException, NoSuchGroupException, com.sun.server.realm.InUseException;

  protected final void setName(String name) { myName = name; }

  protected void setRealmDir(java.io.File realmDir)
  {
    // Enforces the one-time rule; since init calls this, a realm whose directory is already set
    // fails init.
    if (this.realmDir != null) {
      throw new IllegalArgumentException("realm dir already set");
    }
    this.realmDir = realmDir;
  }

  public String toString()
  {
    return myName;
  }

  public void verifyNotInPolicies(java.security.Principal p)
    throws BadRealmException, com.sun.server.realm.InUseException
  {
    // Checks run in order, group membership, then ACL ownership, then ACL entry principals, and
    // stop at the first match, so the message names only the first conflict found.
    java.util.Enumeration e = getGroupNames();
    while (e.hasMoreElements()) {
      String name = (String) e.nextElement();
      Group g = null;
      try {
	g = getGroup(name);
	if (g.isMember(p)) {
	  String message = localStrings().getLocalString(
	      "realm.principal_in_group",
	      "User {0} is a member of group {1}, and cannot be deleted.",
	      new Object[] { p.getName(), g.getName() }
	  );
	  throw new com.sun.server.realm.InUseException(message);
	}
      }
      catch (com.sun.server.realm.InUseException ex) {
	// Rethrown before the catch-all below, which would otherwise turn the refusal into a
	// BadRealmException.
	throw ex;
      }
      catch (BadRealmException ex) {
	throw ex;
      }
      catch (NoSuchGroupException ex) {
	// the group could not be fetched, so only its name is known
	String message = localStrings().getLocalString(
	    "realm.no_such_group",
	    "Internal Error:  Realm {0} says that it has a group {1}, but cannot find it.",
	    new Object[] { getName(), name }
	);
	logError(ex, message);
	throw new BadRealmException(message);
      }
      catch (Exception ex) {
	// Any other failure, for example a runtime exception from isMember, is logged and reported as
	// a realm fault naming the realm, principal and group.
	String message = localStrings().getLocalString(
	    "realm.member_test_failed",
	    "Internal Error:  Could not test realm {0} for membership of user {1} in group {2}.",
	    new Object[] { getName(), p.getName(), name }
	);
	logError(ex, message);
	throw new BadRealmException(message);
      }
    }

    java.util.Enumeration aclNames = getAclNames();
    while (aclNames.hasMoreElements()) {
      String name = (String) aclNames.nextElement();
      java.security.acl.Acl acl;
      try {
	// BadRealmException from getAcl goes straight to the caller; only a listed ACL that cannot be
	// fetched is logged.
	acl = getAcl(name);
      }
      catch (com.sun.server.realm.NoSuchAclException ex) {
	String message = localStrings().getLocalString(
	    "realm.cant_find_acl",
	    "Internal Error:  Could not find ACL {0} in realm {1}.",
	    new Object[] { name, getName() }
	);
	logError(ex, message);
	throw new BadRealmException(message);
      }

      if (acl.isOwner(p)) {
	String message = localStrings().getLocalString(
	    "realm.principal_owns_acl",
	    "Principal {0} owns ACL {1}, and cannot be deleted.",
	    new Object[] { p.getName(), name }
	);
	throw new com.sun.server.realm.InUseException(message);
      }

      java.util.Enumeration entries = acl.entries();
      while (entries.hasMoreElements()) {
	java.security.acl.AclEntry entry = (java.security.acl.AclEntry)
	    entries.nextElement();

	// Matching uses Principal.equals, so an entry holding a different but equal principal object
	// still blocks.
	if (entry.getPrincipal().equals(p)) {
	  String message = localStrings().getLocalString(
	      "realm.principal_in_acl",
	      "Principal {0} is in ACL {1}, and cannot be deleted.",
	      new Object[] { p.getName(), name }
	  );
	  throw new com.sun.server.realm.InUseException(message);
	}
      }
    }
  }
}
