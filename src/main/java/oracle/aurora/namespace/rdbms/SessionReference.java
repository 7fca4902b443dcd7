package oracle.aurora.namespace.rdbms;

import com.sun.server.realm.User;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;

import oracle.aurora.mts.session.Session;
import oracle.aurora.mts.session.SessionIdentifier;
import oracle.aurora.namespace.SessionBasedReference;
import oracle.aurora.realm.UniqueIdUser;
import oracle.jdbc.driver.OraclePreparedStatement;
import oracle.sql.NUMBER;

/**
  This class provides the implementation of a reference in the
  session, but all persistence lookups are done by the NamespaceRDBMS class.
  As such, it has few meaningful operations.
 */
final class SessionReference extends SessionBasedReference implements SessionStorable {

  // no node for reference built outside Naming hierarchy
  NUMBER node;
  private Object object;
  private boolean dereferenced = false;
  private boolean loaded = false;

  // Used by NamespaceRDBMS
  SessionReference() {
  }

  SessionReference(String className, String fFactory, String fFactlocation) throws PersistentStoreException {

    this.className = className;
    this.classFactory = fFactory;
    this.classFactoryLocation = fFactlocation;
    this.addrs = new Vector();
    this.allocate();
    updatePS();
  }

  SessionReference(String className, String fFactory, String fFactlocation, boolean isContext) throws PersistentStoreException {

    this.className = className;
    this.classFactory = fFactory;
    this.classFactoryLocation = fFactlocation;
    this.isContext = isContext;
    this.addrs = new Vector();
    this.allocate();
    updatePS();
  }

  SessionReference( String className, Vector addrs, String fFactory, String fFactlocation, boolean isContext ) throws PersistentStoreException {

    this.className = className;
    this.classFactory = fFactory;
    this.classFactoryLocation = fFactlocation;
    this.addrs = addrs;
    this.isContext = isContext;
    allocate();
    updatePS();
  }

  SessionReference(String className, RefAddr addr, String fFactory, String fFactlocation) throws PersistentStoreException {

    this.className = className;
    this.classFactory = fFactory;
    this.classFactoryLocation = fFactlocation;
    this.addrs = new Vector();
    addrs.addElement( addr );
    allocate();
    updatePS();
  }

  SessionReference(Reference ref) throws PersistentStoreException {

    this.className = ref.getClassName();
    this.classFactory = ref.getFactoryClassName();
    this.classFactoryLocation = ref.getFactoryClassLocation();
    this.addrs = new Vector();
    Enumeration thoseAddrs = ref.getAll();
    while (thoseAddrs.hasMoreElements()) {
        addrs.addElement((RefAddr) thoseAddrs.nextElement());
    }

    allocate();

    updatePS();
  }

  SessionReference(Reference ref, boolean isContext) throws PersistentStoreException {

    this.isContext = isContext;

    this.className = ref.getClassName();
    this.classFactory = ref.getFactoryClassName();
    this.classFactoryLocation = ref.getFactoryClassLocation();
    this.addrs = new Vector();
    Enumeration thoseAddrs = ref.getAll();
    while (thoseAddrs.hasMoreElements()) {
        addrs.addElement((RefAddr) thoseAddrs.nextElement());
    }

    allocate();

    updatePS();
  }

  // Hook to re-materialize the reference
  // Not created by factories

  SessionReference( NUMBER node ) {
    this.node = node;
  }

  Object _dereference(Name name, Context context, Hashtable environment) throws Exception {

    // The result is cached after the first dereference
    if (dereferenced) return object;

    // This reference might be re-materialized in another session, which does not
    // have the instance variables set yet.
    if (!loaded) { shared = SessionStorable.db.get_shared(node); }

    // Shared objects are obtained through the shared object store
    if (shared) {
      object = SessionStorable.db.get_shared_object( this, name, context, environment );
    } else {
      load();
      object = SessionStorable.db.dereference_object( this, name, context, environment );
    }
    dereferenced = true;

    return object;
  }


  /**
   * Adds an address to this Reference at the specified position.
   *
   * If <tt>posn</tt> is equal to the size of this Reference, then the address
   * will be added at the end.
   * @param posn
   *        The non-negative position within the enumeration of addresses
   *        at which to add the address.
   * @param addr
   *        The non-null address to add.
   */
  public void add(int posn, RefAddr addr) {

      try {
        if (!check_write_rights()) {
          throw new SecurityException("Illegal attempt to write");
        }
      } catch (PersistentStoreException e) {
        throw new IllegalStateException("Error in persistent storage!");
      }

      load();
      super.add(posn,addr);
  }

  /**
   * Adds a address to this Reference.
   * @param addr
   *        The non-null address to add.
   */
  public void add(RefAddr addr) {

      try {
        if (!check_write_rights()) {
          throw new SecurityException("Illegal attempt to write");
        }
      } catch (PersistentStoreException e) {
        throw new IllegalStateException("Error in persistent storage!");
      }

      load();
      super.add(addr);
  }

  void allocate() throws PersistentStoreException {

    // Should already be assigned
    if (node != null) return;

    node = SessionStorable.db.create_reference( (UniqueIdUser) SessionStorable.sessionRealm.currentUser() );
  }

  public NamespaceBinding binding(NUMBER parent, String id) {

    if (isContext()) {
      return NamespaceBinding.Link( parent, node, id );
    } else {
      return NamespaceBinding.Reference( parent, node, id );
    }
  }

  // Determine which rights the user actually has by querying the database.

  public boolean check_execute_rights() throws PersistentStoreException{
    return check_rights( NamespaceRDBMS.EXECUTE );
  }

  public boolean check_owner() throws PersistentStoreException {

    UniqueIdUser user = (UniqueIdUser) SessionStorable.sessionRealm.currentUser();
    // system user trumps all rights.
    if (SessionStorable.theSystemUser.equals( user )) {
      return true;
    }

    OraclePreparedStatement pstmt = null;
    ResultSet rs = null;

    try {

      pstmt = SessionStorable.db.getOwnerStatement();
      pstmt.setNUMBER( 1, this.node );

      rs = SessionStorable.db.execute( pstmt );

      // only the first row is examined
      if (rs.next()) {
        int uorid = rs.getInt( 1 );
        if (SessionStorable.thePublicUser == uorid) {
          return true;
        } else {
          // are we the owner
          if (user.equals( uorid )) {
            return true;
          } else {
            // is the user a side-effect of roles in dbms
            if (NamespaceRDBMS.inServer) {
              if (SessionStorable.dbmsSessionRealm.isUserInRole( uorid )) {
                return true;
              }
            }
          }
        }
      }

      // a missing or unmatched row does not make the user the owner
      return false;
    } catch ( SQLException e ) {
      SessionStorable.db.sql_error(e);
    } finally {
      SessionStorable.db.close(rs);
    }

    return false;
  }

  public boolean check_read_rights() throws PersistentStoreException{
    return check_rights( NamespaceRDBMS.READ );
  }

  /**
    Given the node object, we determine the capabilities of the session user
    for the given right: the owner, the public user, a listed user or a user
    holding a listed dbms role is granted it.
   */
  boolean check_rights( NUMBER right ) throws PersistentStoreException {

    if (check_owner()) return true;

    UniqueIdUser user = (UniqueIdUser) SessionStorable.sessionRealm.currentUser();

    OraclePreparedStatement pstmt = null;
    ResultSet rs = null;

    try {

      pstmt = SessionStorable.db.getRightsStatement();
      pstmt.setNUMBER( 1, this.node );
      pstmt.setObject( 2, right );

      rs = SessionStorable.db.execute( pstmt );

      while (rs.next()) {
        int uorid = rs.getInt( 1 );
        // is the right granted to everybody
        if (SessionStorable.thePublicUser == uorid) {
          return true;
        } else {
          // is user on access control list
          if (user.equals( uorid )) {
            return true;
          } else {
            // is the user a side-effect of roles in dbms
            if (NamespaceRDBMS.inServer) {
              if (SessionStorable.dbmsSessionRealm.isUserInRole( uorid )) {
                return true;
              }
            }
          }
        }
      }
    } catch ( SQLException e ) {
      SessionStorable.db.sql_error(e);
    } finally {
      SessionStorable.db.close(rs);
    }

    return false;
  }

  public boolean check_write_rights() throws PersistentStoreException{
    return check_rights( NamespaceRDBMS.WRITE );
 }

  /**
   * Removes all Reference addresses from this Reference.
   */
  public void clear() {

      try {
        if (!check_write_rights()) {
          throw new SecurityException("Illegal attempt to write");
        }
      } catch (PersistentStoreException e) {
        throw new IllegalStateException("Error in persistent storage!");
      }

      load();
      super.clear();
  }

  public Object clone() {
      load();
      return super.clone();
  }

  void commitTxn() throws PersistentStoreException {
    SessionStorable.db.commitTxn();
  }

  /**
   * Dereference a reference after checking the execute right.
   */
  public synchronized Object dereference(Name nameInContext, Context ctx, Hashtable environment) throws Exception {

    if (!check_execute_rights()) {
      throw new SecurityException("Illegal attempt to execute");
    }
    return _dereference( nameInContext, ctx, environment );
  }

  /**
   * Compares this Reference with the specified object for equality.
   */
  public boolean equals(Object obj) {
      load();
      return super.equals(obj);
  }

  /**
   * Retrieves the address of this Reference at index posn.
   * @param posn
   *        The non-negative index of the address to retrieve.  posn must
   *        be in the range [0, size()).
   */
  public RefAddr get(int posn) {
      load();
      return super.get(posn);
  }

  /**
   * Retrieves the address with address type addrType.
   * @param addrType
   *        The address type of the address to retrieve.
   */
  public RefAddr get(String addrType) {
      load();
      return super.get(addrType);
    }

  /**
   * Retrieves the addresses in this Reference.
   *
   * @return An enumeration of the addresses in this Reference.
   * Each element of the enumeration is of class RefAddr.
   */
  public Enumeration getAll() {
      load();
      return super.getAll();
  }

  /**
   * Returns the class name of the object to which this Reference refers.
   * The class-name will be null if no class name is set.
   */
  public String getClassName() {
      load();
      return super.getClassName();
  }


  /**
    Return the date the binding was created
   */
  public Date getCreationTS() throws NamingException {

    if (!check_read_rights()) {
      throw new SecurityException("Illegal attempt to read");
    }

    return SessionStorable.db.get_creation_timestamp(this.node);
  }

  public User[] getExecuteRights() throws NamingException {

    if (!check_read_rights()) {
      throw new SecurityException("Illegal attempt to read");
    }

    return SessionStorable.db.get_execute_rights(this.node);
  }

  /**
   * Retrieves the location of the factory of the object to which this
   * Reference refers.
   *
   * May be null.
   */
  public String getFactoryClassLocation() {
      load();
      return super.getFactoryClassLocation();
  }

  /**
   * Retrieves the class name of the factory of the object to which this
   * Reference refers.
   *
   * May be null.
   */
  public String getFactoryClassName() {
      load();
      return super.getFactoryClassName();
  }

  /**
    Return the date the binding was last modified
   */
  public Date getLastModified() throws NamingException {

    if (!check_read_rights()) {
      throw new SecurityException("Illegal attempt to read");
    }

    return SessionStorable.db.get_last_modified(this.node);
  }

  /**
    Return the user who OWNS the binding
   */
  public User getOwner() throws NamingException {

    if (!check_read_rights()) {
      throw new SecurityException("Illegal attempt to read");
    }

    return NamespaceRDBMS.lookup_user(SessionStorable.db.get_owner(this.node));
  }

  /**
    Return the users who can read the binding
   */
  public User[] getReadRights() throws NamingException {

    if (!check_read_rights()) {
      throw new SecurityException("Illegal attempt to read");
    }

    return SessionStorable.db.get_read_rights(this.node);
  }

  /**
    Return the users who can modify the binding
   */
  public User[] getWriteRights() throws NamingException {

    if (!check_read_rights()) {
      throw new SecurityException("Illegal attempt to read");
    }

    return SessionStorable.db.get_write_rights(this.node);
  }

  /**
   * Computes the hash code of this Reference.
   */
  public int hashCode() {
      load();
      return super.hashCode();
  }

  void initialize( String className, String class_factory, String class_factory_location, boolean isContext, boolean shared ) {
    this.className = className;
    this.classFactory = class_factory;
    this.classFactoryLocation = class_factory_location;
    this.isContext = isContext;
    this.shared=shared;
  }

  void initialize( Vector addrs ) {
    this.addrs = addrs;
  }

  public boolean isContext() {
      load();
      return super.isContext();
  }

  public boolean isValid() {
    return (this.node != null);
  }

  void load() {

    // already been loaded
    if ( loaded ) return;

    try {
      SessionStorable.db.load_reference( this );
      loaded = true;
    } catch ( PersistentStoreException e ) {
      throw new IllegalStateException( e.getMessage() );
    }
  }

  public NUMBER node() {
    return node;
  }

  /**
   * Removes the address at index posn from this Reference, and returns
   * the element which was removed.
   * @param posn
   *        The non-negative index of the address to remove.
   */
  public Object remove(int posn) {

      try {
        if (!check_write_rights()) {
          throw new SecurityException("Illegal attempt to write");
        }
      } catch (PersistentStoreException e) {
        throw new IllegalStateException("Error in persistent storage!");
      }

      load();
      return super.remove(posn);
  }

  public SessionIdentifier sessionID() {
    return Session.THIS_SESSION.sessionID();
  }

  public void setExecuteRights( User[] executeRights ) throws NamingException {

    if (!check_owner()) {
      throw new SecurityException("Not owner");
    }

    SessionStorable.db.set_execute_rights( this.node, Arrays.copyOf( executeRights, executeRights.length, UniqueIdUser[].class ) );
    SessionStorable.db.commitTxn();
  }
  public void setReadRights( User[] readRights ) throws NamingException {

    if (!check_owner()) {
      throw new SecurityException("Not owner");
    }

    SessionStorable.db.set_read_rights( this.node, Arrays.copyOf( readRights, readRights.length, UniqueIdUser[].class ) );
    SessionStorable.db.commitTxn();
  }

  public void setOwner( User owner ) throws NamingException {

    if (!check_owner()) {
      throw new SecurityException("Not owner");
    }

    try {
      SessionStorable.db.set_owner( this.node.longValue(), (UniqueIdUser) owner );
    } catch ( SQLException e ) {
      SessionStorable.db.sql_error(e);
    }
    SessionStorable.db.commitTxn();
  }

  public void setShared( boolean flag ) {

    try {
      if (!check_owner()) {
        throw new SecurityException("Not owner");
      }
    } catch ( NamingException e) {
      throw new SecurityException("Not owner");
    }

    try {
      SessionStorable.db.update_shared( this.node, flag );
      SessionStorable.db.commitTxn();
    } catch ( PersistentStoreException e ) {
      throw new IllegalStateException( "Cannot store to the persistent store!" );
    }

    super.setShared( flag );
  }

  public void setWriteRights( User[] writeRights ) throws NamingException {

    if (!check_owner()) {
      throw new SecurityException("Not owner");
    }

    SessionStorable.db.set_write_rights( this.node, Arrays.copyOf( writeRights, writeRights.length, UniqueIdUser[].class ) );
    SessionStorable.db.commitTxn();
  }

  /**
   * Retrieves the number of addresses in this Reference.
   */
  public int size() {
    load();
    return super.size();
  }

  /**
   * Generates the string representation of this Reference.
   */
  public String toString() {
    load();
    return super.toString();
  }

  public void update() throws PersistentStoreException {
    updatePS();
    SessionStorable.db.commitTxn();
  }

  private void updatePS() throws PersistentStoreException {

    SessionStorable.db.update_reference( this.node, className, this.addrs, this.classFactory, this.classFactoryLocation, this.isContext, this.shared );
    SessionStorable.db.update_last_modified( this.node );
  }
}
