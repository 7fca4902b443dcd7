/*
 * Maps database owner numbers and names to realm objects: the fixed system, public, dynamic and
 * login schemas, plus users and roles. Each lookup checks the special owner-number constants, then
 * the Schema.get cache, then Schema.lookupName or Schema.lookupOwnerNumber. When it falls through
 * to a lookup, it builds a new DbmsUser or DbmsRole and most paths intern it. The String overloads
 * convert the name to CHAR and delegate to the CHAR versions. The ACL, group-creation and
 * name-listing methods return null, false or nothing, so callers get no data from them.
 */
package oracle.aurora.rdbms;

import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.InUseException;
import com.sun.server.realm.NoSuchAclException;
import com.sun.server.realm.NoSuchGroupException;
import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.User;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.Group;
import java.sql.SQLException;
import java.util.Enumeration;

import oracle.aurora.realm.SessionRealm;
import oracle.aurora.vm.Id;
import oracle.aurora.vm.IdImpl;
import oracle.aurora.vm.IdManager;
import oracle.aurora.vm.IdNotFoundException;
import oracle.sql.CHAR;
import oracle.sql.CharacterSet;

public class DbmsRealm extends SessionRealm implements IdManager {

  /**
   * These alias Schema's own static instances, so an identity comparison against either set of
   * fields gives the same answer.
   */
  public static final SystemSchema theSystemSchema = Schema.systemSchema;
  public static final PublicSchema thePublicSchema = Schema.publicSchema;
  public static final DynamicSchema theDynamicSchema = Schema.dynamicSchema;
  public static final NoSchema theNoSchema = Schema.noSchema;
  public static final LoginSchema theLoginSchema = Schema.loginSchema;

  /**
   * This is the shared realm; the protected constructor leaves other instances to subclasses only.
   */
  public static final DbmsRealm SINGLETON = new DbmsRealm();

  protected DbmsRealm() {}

  public Acl addAcl(String name, Principal owner) throws BadRealmException {
    // XXX throw exception?
    return null;
  }

  public Group addGroup(String name) throws InUseException, BadRealmException {
    // XXX throw exception?
    return null;
  }

  /**
   * Resolves the current schema to its concrete schema and maps that owner number through
   * getId(int). An IdNotFoundException becomes an unchecked Error, so currentId declares no
   * checked exception.
   */
  public Id currentId() {
    Schema s = Schema.currentSchema().concreteSchema();
    try {
      return getId(s.ownerNumber());
    } catch (IdNotFoundException e) { throw new Error("internal error in DbmsReal.currentId"); }
  }

  /**
   * Returns the current schema without calling concreteSchema, so the result may differ from the
   * object currentId returns.
   */
  public User currentUser() {
    return Schema.currentSchema();
  }

  public void deleteUser(String name)
    throws InUseException, BadRealmException, NoSuchUserException {
  }

  public Acl getAcl(String name) throws NoSuchAclException, BadRealmException {
    // XXX throw exception?
    return null;
  }

  public Enumeration getAclNames() throws BadRealmException {
    // XXX throw exception?
    return null;
  }

  public Principal getDefaultAclOwner() throws BadRealmException {
    // XXX throw exception?
    return null;
  }
  
  /**
   * The order is: the public number, then the rejection of any other negative number, then the
   * cache, then a name lookup that builds and interns a new DbmsRole.
   */
  public Group getGroup(int ownerNumber)
    throws BadRealmException, NoSuchGroupException {
    DbmsRole result = null;
    // Public is tested before the negative guard, so it is accepted even if its constant is
    // negative.
    if (ownerNumber == Schema.PUBLIC_OWNER_NUMBER) return thePublicSchema;
    if (ownerNumber < 0) throw new NoSuchGroupException("owner number: " + ownerNumber);
    // A cached entry that is not a DbmsRole fails the cast, and this is reported as a missing
    // group rather than as a ClassCastException.
    try { result = (DbmsRole) Schema.get(ownerNumber); }
    catch (ClassCastException e) { throw new NoSuchGroupException("owner number: " + ownerNumber); }
    if (result != null) return result;
    CHAR name = Schema.lookupName(ownerNumber, true, false, true, null);
    if (name == null) throw new NoSuchGroupException("owner number: " + ownerNumber);
    result = new DbmsRole(name, ownerNumber);
    result.intern();
    return result;
  }
  
  /**
   * Converts the string with CharacterSet.make(-1); a SQLException from that conversion is
   * reported as NoSuchGroupException naming the original string.
   */
  public Group getGroup(String name) throws NoSuchGroupException, BadRealmException {
    try { return getGroup(new CHAR(name, CharacterSet.make(-1))); }
    catch (SQLException e) { throw new NoSuchGroupException(name); }
  }

  public Group getGroup(CHAR name) throws BadRealmException, NoSuchGroupException {
    DbmsRole result = null;
    int ownerNumber = Schema.lookupOwnerNumber(name, true, false, true, null);
    if (ownerNumber < 0) throw new NoSuchGroupException(name.toString());
    try { result = (DbmsRole) Schema.get(ownerNumber); }
    catch (ClassCastException e) { throw new NoSuchGroupException(name.toString()); }
    if (result != null) return result;
    // Here public is checked only after the cache, so an entry cached at the public number is
    // returned first, or fails the cast if it is not a role.
    if (ownerNumber == Schema.PUBLIC_OWNER_NUMBER) return thePublicSchema;
    result = new DbmsRole(name, ownerNumber);
    result.intern();
    return result;
  }

  public Enumeration getGroupNames() throws BadRealmException {
    // XXX throw exception?
    return null;
  }

  /**
   * Tries the system and public constants, then the cache for non-negative numbers, then a lookup
   * that decides between role and user.
   */
  public Id getId(int ownerNumber) throws IdNotFoundException {
    // first check for system and public
    Id result = null;
    switch (ownerNumber) {
      case Schema.SYSTEM_OWNER_NUMBER:
        result = theSystemSchema; break;
      case Schema.PUBLIC_OWNER_NUMBER:
        result = thePublicSchema; break;
	default:
	    break;
    }
    if ((result == null) && (ownerNumber >= 0)) result = Schema.get(ownerNumber);
    if ((result == null) && (ownerNumber >= 0)) {
      // A one-element array is handed to the lookup so it can report whether the owner is a role;
      // it picks DbmsRole or DbmsUser below.
      boolean[] isRole = new boolean[1];
      CHAR name = Schema.lookupName(ownerNumber, true, true, false, isRole);
      if (name == null)
        throw new IdNotFoundException(ownerNumber + " is not the number of a user or role");
      if (isRole[0]) {
        DbmsRole r = new DbmsRole(name, ownerNumber);
        r.intern();
        result = r;
      } else {
        DbmsUser u = new DbmsUser(name, ownerNumber);
        u.intern();
        result = u;
      }
    }
    // This is reached for a negative number that matches neither the system nor the public
    // constant.
    if (result == null)
      throw new IdNotFoundException(ownerNumber + " is not the number of a user or role");
    return result;
  }

  public Id getId(String name) throws IdNotFoundException {
    try { return getId(new CHAR(name, CharacterSet.make(-1))); }
    catch (SQLException e) { throw new IdNotFoundException(name); }
  }

  /**
   * Skips the Schema.get cache and does not intern, so two calls for the same name return distinct
   * objects, unlike getId(int).
   */
  public Id getId(CHAR name) throws IdNotFoundException {
    Id result = null;
    boolean[] isRole = new boolean[1];
    int ownerNumber = Schema.lookupOwnerNumber(name, true, false, false, isRole);
    switch (ownerNumber) {
      case Schema.SYSTEM_OWNER_NUMBER:
        result = theSystemSchema; break;
      case Schema.PUBLIC_OWNER_NUMBER:
        result = thePublicSchema; break;
	default:
	    break;
    }
    if ((result == null) && (ownerNumber >=0)) {
      if (isRole[0]) result = new DbmsRole(name, ownerNumber);
      else result = new DbmsUser(name, ownerNumber);
    }
    if (result == null)
      throw new IdNotFoundException(name + " is not a user or role");
    return result;
  }

  /**
   * The four special numbers return their fixed schemas before any check. Other negatives are
   * rejected, a cached entry must be a DbmsUser, and otherwise a new user is looked up by name and
   * interned.
   */
  public DbmsUser getUser(int ownerNumber) throws BadRealmException, NoSuchUserException {
    DbmsUser result = null;
    switch (ownerNumber) {
      case Schema.SYSTEM_OWNER_NUMBER:
        return theSystemSchema;
      case Schema.PUBLIC_OWNER_NUMBER:
        return thePublicSchema;
      case Schema.DYNAMIC_OWNER_NUMBER:
        return theDynamicSchema;
      case Schema.LOGIN_OWNER_NUMBER:
	return theLoginSchema;
      default:
        if (ownerNumber < 0)
            throw new NoSuchUserException("owner number: " + ownerNumber);
        try { result = (DbmsUser) Schema.get(ownerNumber); }
        catch (ClassCastException e) { throw new NoSuchUserException("owner number: " + ownerNumber); }
        if (result != null) return result;
        // The flags here are all false, unlike the group and id lookups, which pass some of them
        // as true.
        CHAR name = Schema.lookupName(ownerNumber, false, false, false, null);
        if (name == null) throw new NoSuchUserException("owner number: " + ownerNumber);
        result = new DbmsUser(name, ownerNumber);
        result.intern();
        return result;
    }
  }
  
  public User getUser(String name) throws BadRealmException, NoSuchUserException {
    try { return getUser(new CHAR(name, CharacterSet.make(-1))); }
    catch (SQLException e) { throw new NoSuchUserException(name); }
  }

  /**
   * Unlike getUser(int), the cache is consulted before the special constants, so a cached DbmsUser
   * at a special number takes precedence.
   */
  public DbmsUser getUser(CHAR name) throws BadRealmException, NoSuchUserException {
    DbmsUser result = null;
    int ownerNumber = Schema.lookupOwnerNumber(name, false, false, false, null);
    if (ownerNumber < 0) throw new NoSuchUserException(name.toString());
    try { result = (DbmsUser) Schema.get(ownerNumber); }
    catch (ClassCastException e) { throw new NoSuchUserException(name.toString()); }
    if (result != null) return result;
    switch (ownerNumber) {
      case Schema.SYSTEM_OWNER_NUMBER:
        return theSystemSchema;
      case Schema.PUBLIC_OWNER_NUMBER:
        return thePublicSchema;
      case Schema.DYNAMIC_OWNER_NUMBER:
        return theDynamicSchema;
      case Schema.LOGIN_OWNER_NUMBER:
	return theLoginSchema;
      default:
        result = new DbmsUser(name, ownerNumber);
        result.intern();
        return result;
    }
  }

  public Enumeration getUserNames() throws BadRealmException {
    // XXX throw exception?
    return null;
  }

  /**
   * Each call builds a fresh IdImpl named "invalid" with number -1, so two results are never the
   * same object.
   */
  public Id invalidId() {
    return new IdImpl("invalid", -1);
  }

  public boolean isUserInRole(int uorid) {
    // Delegates to DbmsJava.isRoleEnabled with the owner number unchanged.
    return DbmsJava.isRoleEnabled(uorid);
  }

  public User loginUser() {
    return theLoginSchema;
  }

  // Returns the schema the given class was loaded from.
  public Id owner(Class clazz) throws IdNotFoundException {
    // A class with no ClassHandle, because it was not loaded from a schema, has no owner and
    // raises IdNotFoundException.
    ClassHandle h = ClassHandle.lookup(clazz);
    if (h == null) throw new IdNotFoundException(clazz + " not loaded from a schema ");
    return h.schema();
  }

  public User publicUser() {
    return thePublicSchema;
  }

  public void removeAcl(String name) throws NoSuchAclException, BadRealmException {
    // XXX throw exception?
    return;
  }

  public boolean removeGroup(String name)
    throws NoSuchGroupException, InUseException, BadRealmException {
    // XXX throw exception?
    return false;
  }

  public User systemUser() {
    return theSystemSchema;
  }

}
