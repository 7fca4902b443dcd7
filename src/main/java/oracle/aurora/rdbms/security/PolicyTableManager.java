package oracle.aurora.rdbms.security;

import java.security.Permission;
import java.sql.SQLException;

import oracle.aurora.rdbms.DbmsRealm;
import oracle.aurora.rdbms.SecurityManagerImpl;
import oracle.aurora.vm.Id;
import oracle.aurora.vm.IdManager;
import oracle.aurora.vm.IdNotFoundException;

/**
  * PolicyTableManager  is the front-end for accessing the policy table.
 **/
public class PolicyTableManager {

  //
  // These constants are used to initialize the cached policy table object.
  //
  static final String defaultConnection = "jdbc:oracle:kprb:@";

  /**
   * These defaults are used only when neither the security manager nor the cache supplies a table.
   */
  static final String defaultTableName = "JAVA$POLICY$";
  static final String defaultSequenceName = "JAVA$POLICY$SEQUENCE$";
  static final String defaultSchema = "SYS";

  /**
   * Above 0, the key[] variants print stack traces. SchemaProtectionDomain prints its trace only
   * above 3.
   */
  static int debugLevel = 0;

  /**
   * Built by getTable() on first need and shared by all callers after that.
   */
  static PolicyTable cachedTable;

  static IdManager manager = DbmsRealm.SINGLETON;

  /**
   * The permission type that grantPolicyPermission grants.
   */
  static final String permissionClassname = "SYS:oracle.aurora.rdbms.security.PolicyTablePermission";

  /**
   * return a new key from add() if not already found; otherwise old key,
   * enabling the row if it was inactive.
   *
   * @exception   ClassNotFoundException if type is null or cannot be instantiated as a type.
   * @exception   IdNotFoundException if there is no such <schema>.
   *
   * @see     oracle.aurora.rdbms.security.PolicyTable
   */
  static long activate(int kind, String schema, String type, String name, String action)
      throws IdNotFoundException, ClassNotFoundException {
    long result;
    // A null type is rejected before the table is searched.
    if (type==null)
      throw new ClassNotFoundException("type specified was null");
    // Idempotent for a matching row: its key is returned, and an inactive row is enabled
    // first. A new row is added only when nothing matches.
    PolicyTable.Row existing = find(kind, schema, type, name, action);
    if (existing == null)
      result = add(kind, schema, type, name, action);
    else if (existing.status == PolicyTable.RowConstants.INACTIVE) {
      enable(existing.key);
      result = existing.key;
    } else
      result = existing.key;
    // Refreshed so that later checks see the changed row.
    getTable().refresh();
    return result;
  }

  /**
   * return a new key; create a row of the given kind for this schema.
   *
   * @exception   ClassNotFoundException if type cannot be instantiated as a type.
   * @exception   IdNotFoundException if there is no such <schema>.
   *
   * @see     oracle.aurora.rdbms.security.PolicyTable
   */
  public static long add(int kind, String schema, String type, String name, String action)
                throws IdNotFoundException, ClassNotFoundException {
    // The updater acts as the current id. An unknown schema or type throws before insert, so
    // nothing is written.
    PolicyTable.Updater u = updater();
    Id id = manager.getId(schema);
    PolicyTable.TypeDescriptor td = getTable().new TypeDescriptor(type);
    long result = u.insert(kind, id, td, name, action);
    // Refreshed so that later lookups see the new row.
    getTable().refresh();
    return result;
  }

  /**
   * return a new key; create a grant for this schema.
   *
   * @exception   ClassNotFoundException if type cannot be instantiated as a type.
   * @exception   IdNotFoundException if there is no such <schema>.
   *
   * @see     oracle.aurora.rdbms.security.PolicyTable
   */
  public static long addGrant(String schema, String type, String name, String action)
      throws IdNotFoundException, ClassNotFoundException {
    // Always inserts, even when an identical grant exists. grant() reuses an identical grant
    // instead.
    return add(PolicyTable.RowConstants.GRANT, schema, type, name, action);

  }

 /**
   * return a new key; create a restriction for this schema.
   *
   * @exception   ClassNotFoundException if type cannot be instantiated as a type.
   * @exception   IdNotFoundException if there is no such <schema>.
   *
   * @see     oracle.aurora.rdbms.security.PolicyTable
 */
 public static long addRestrict(String schema, String type, String name, String action)
       throws IdNotFoundException, ClassNotFoundException {
    return add(PolicyTable.RowConstants.RESTRICT, schema, type, name, action);
  }

  /**
   * deactivate rows identified by (<schema>, second argument) which match the <kind> argument.
   * Each matching active row will be made inactive.
   *
   * @exception   ClassNotFoundException if type cannot be instantiated as a type.
   * @exception   IdNotFoundException if there is no such <schema>.
   *
   * @see     oracle.aurora.rdbms.security.PolicyTable
   */
  static void deactivate(int kind, String schema, String type, String name, String action)
      throws IdNotFoundException, ClassNotFoundException {
    PolicyTable.Row r;
    PolicyTable.QueryIterator existing = findAll(kind, schema, type, name, action);
    // Only active rows are disabled. Matches with other statuses are left alone.
    while (existing.hasNext()) {
      r = existing.nextRow();
      if (r.status == PolicyTable.RowConstants.ACTIVE)
        disable(r.key);
    }
  }

  /**
   * tell if these flags cause debugging output to appear
   */
  private static boolean debug() {
    return debugLevel > 0;
  }

  /**
   * delete the row specified by <key>, only if it is inactive.
   */
  public static void delete(long key) {
    PolicyTable.Selecter s = selecter();
    // Does nothing unless the key belongs to an inactive row. For example, an active row is
    // never deleted through this overload.
    PolicyTable.QueryIterator e = s.select(PolicyTable.JdbcStrings.KEY+" = "+key+" and " +
							  PolicyTable.JdbcStrings.STATUS+" = "+PolicyTable.RowConstants.INACTIVE);
    if (e.hasNext()) {
      PolicyTable.Updater u = updater();
      u.delete(key);
    }
  }

  /**
   * delete the rows specified by `where'.
   */
  public static void delete(String where) {
    PolicyTable.Selecter s = selecter();
    PolicyTable.Updater u = updater();
    // where is handed to select() unchanged, and every matching row is deleted whatever its
    // status.
    PolicyTable.QueryIterator rows = s.select(where);
    while (rows.hasNext()) {
      PolicyTable.Row r = rows.nextRow();
      u.delete(r.key);
    }
  }

  /**
   * mark the row specified by <key> as inactive.
   */
  public static void disable(long key) {
    PolicyTable.Updater u = updater();
    u.disable(key);
  }

  /**
   * disable the rows specified by `where'.
   */
  public static void disable(String where) {
    PolicyTable.Selecter s = selecter();
    PolicyTable.Updater u = updater();
    PolicyTable.QueryIterator rows = s.select(where);
    while (rows.hasNext()) {
      PolicyTable.Row r = rows.nextRow();
      u.disable(r.key);
    }
  }

  /**
   * mark the row specified by <key> as active.
   */
  public static void enable(long key) {
    PolicyTable.Updater u = updater();
    u.enable(key);
  }

  /**
   * enable the rows specified by `where'.
   */
  public static void enable(String where) {
    PolicyTable.Selecter s = selecter();
    PolicyTable.Updater u = updater();
    PolicyTable.QueryIterator rows = s.select(where);

    while (rows.hasNext()) {
      PolicyTable.Row r = rows.nextRow();
      u.enable(r.key);
    }
  }

  /**
   * return the first row identified by (<schema>, second argument).
   *
   * @exception   ClassNotFoundException if <type> cannot be instantiated as a class.
   * @exception   IdNotFoundException if there is no such <schema>.
   *
   * @see     oracle.aurora.rdbms.security.PolicyTable
   */
  static PolicyTable.Row find(int kind, String schema, String type, String name, String action)
      throws ClassNotFoundException, IdNotFoundException {
    // Returns only the first match, or null when there is none. The iterator is closed before
    // returning.
    PolicyTable.Row found = null;
    PolicyTable.QueryIterator e = findAll(kind, schema, type, name, action);
    if (e.hasNext()) {
      found = e.nextRow();
    }
    e.close();
    return found;
  }

  /**
   * return all rows identified by (<schema>, second argument).
   *
   * @exception   ClassNotFoundException if <type> cannot be instantiated as a class.
   * @exception   IdNotFoundException if there is no such <schema>.
   *
   * @see     oracle.aurora.rdbms.security.PolicyTable.QueryIterator
   * @see     oracle.aurora.rdbms.security.PolicyTable
   */
  static PolicyTable.QueryIterator findAll(int kind, String schema, String type, String name, String action)
      throws ClassNotFoundException, IdNotFoundException {
    PolicyTable.Row r;
    PolicyTable.Selecter s = selecter();
    PolicyTable.TypeDescriptor td = getTable().new TypeDescriptor(type);
    // Probe row for the match. An unknown schema makes getId throw before any query is run.
    r = getTable().new Row(kind,
                           manager.getId(schema).getNumber(),
                           td.getSchemaNumber(),
                           td.getName(),
                           name,
                           action,
                           0,
                           0L);
    // flags select which fields of the row take part in the match: all but status and key
    int flags = ~((1 << PolicyTable.JdbcStrings.STATUS_COLUMN) | (1 << PolicyTable.JdbcStrings.KEY_COLUMN));
    PolicyTable.QueryIterator e = s.match(r, flags);
    return e;
  }

  /**
   * return the debugging output level.
   */
  public static int getDebugLevel() {
    return debugLevel;
  }

  /**
   * return a PolicyTable object.
   */
  public static PolicyTable getTable() {
    PolicyTable table = null;
    SecurityManager security = System.getSecurityManager();
    // Precedence: the security manager's table first, then the cached table, then a new table
    // built from the defaults.
    if (security != null && security instanceof SecurityManagerImpl)
      table = ((SecurityManagerImpl)security).getPolicyTable();
    if (table == null)
      table = cachedTable;
    if (table == null) {
      // If construction throws SQLException, this returns null, and the next call tries again.
      try {
        cachedTable =
          new PolicyTable(DbmsRealm.SINGLETON,
	                  defaultConnection, defaultSchema, defaultTableName, defaultSequenceName);
	table = cachedTable;
      } catch (SQLException e) {
      }
    }
    return table;
  }

  /**
   * return a new key; create a grant for this schema; activate any inactive rows found.
   *
   * @exception   ClassNotFoundException if type is null or cannot be instantiated as a type.
   * @exception   IdNotFoundException if there is no such <schema>.
   *
   * @see     oracle.aurora.rdbms.security.PolicyTable
   */
  public static long grant(String schema, String type, String name, String action)
      throws IdNotFoundException, ClassNotFoundException {
    return activate(PolicyTable.RowConstants.GRANT, schema, type, name, action);
  }

  /**
   * grant access to <schema>; store the new key, or -1 on error, in key[0].
   */
  public static void grant(String schema, String type, String name, String action, long[] key) {
    // Uses add(), so each call inserts a new row. key needs at least one element, and receives -1
    // when the schema or type is not found.
    try {
      key[0] = add(PolicyTable.RowConstants.GRANT, schema, type, name, action);
    } catch (IdNotFoundException ex) {
      if (debug())
        ex.printStackTrace();
      key[0] = -1;
    } catch (ClassNotFoundException ex) {
      if (debug())
        ex.printStackTrace();
      key[0] = -1;
    }
  }

  /**
   * return a new key; create a grant for "schema" on "onSchema:onClass#name".
   *
   * This is a convenience method for "grants" of PolicyTablePermission.
   *
   * @exception   ClassNotFoundException if the permission type cannot be instantiated.
   * @exception   IdNotFoundException if there is no such <schema> or <onSchema>.
   *
   * @see     oracle.aurora.rdbms.security.PolicyTable
   */
  public static long grantPolicyPermission(String schema, String onSchema, String onClass, String name)
      throws IdNotFoundException, ClassNotFoundException {
    // Goes through grant(), so an identical existing grant is reused, and re-enabled if it was
    // inactive.
    return grant(schema, permissionClassname, pName(onSchema, onClass, name), null);
  }

  /**
   * grant access by <schema> to "onSchema:onClass#name"; store the new key, or -1 on error, in key[0].
   *
   * This is a convenience method for "grants" of PolicyTablePermission.
   *
   * @see     oracle.aurora.rdbms.security.PolicyTable
   */
  public static void grantPolicyPermission(String schema, String onSchema, String onClass, String name, long[] key) {
    long result;
    try {
	// Goes through addGrant(), so unlike the overload above, each call inserts a new row.
	result = addGrant(schema, permissionClassname, pName(onSchema, onClass, name), null);
    } catch (IdNotFoundException e) {
      result = -1;
    } catch (ClassNotFoundException e) {
      result = -1;
    }
    key[0] = result;
  }

  /**
   * return true if and only if the current schema implies (type, name, action).
   *
   * @exception   ClassNotFoundException if type cannot be instantiated as a type.
   * @exception   IdNotFoundException if the current id is not found.
   * @exception InstantiationException if implicand cannot be constructed.
   *
   * @see     oracle.aurora.rdbms.security.PolicyTable
   */
  public static boolean implies(String type, String name, String action)
      throws IdNotFoundException, ClassNotFoundException, InstantiationException {
    PolicyTable.TypeDescriptor td = getTable().new TypeDescriptor(type);
    // Probe row for the wanted permission only. It is turned into a Permission and checked against
    // the current id's proxy.
    PolicyTable.Row r = getTable().new Row(PolicyTable.RowConstants.GRANT, 0, td.getSchemaNumber(), td.getName(), name, action, PolicyTable.RowConstants.ACTIVE, 0L);
    Permission want = r.instantiate();
    PolicyTableProxy have = getTable().getProxy(manager.currentId());
    boolean result = have.implies(want);
    return result;
  }

  /**
   * return <schema number>:<class>#<name>.
   */
  static String pName(String onSchema, String onClass, String name)
       throws IdNotFoundException {
	// Example: onSchema with number 42, class C and name n gives "42:C#n". An unknown onSchema
	// throws IdNotFoundException.
	return "" + manager.getId(onSchema).getNumber() + ":" + onClass + "#" + name;
  }

  /**
   * return a new key; create a restriction for this schema; activate any inactive rows found.
   *
   * @exception   ClassNotFoundException if type is null or cannot be instantiated as a type.
   * @exception   IdNotFoundException if there is no such <schema>.
   *
   * @see     oracle.aurora.rdbms.security.PolicyTable
   */
  public static long restrict(String schema, String type, String name, String action)
      throws IdNotFoundException, ClassNotFoundException {
    return activate(PolicyTable.RowConstants.RESTRICT, schema, type, name, action);
  }

  /**
   * deny access to <schema>; store the new key, or -1 on error, in key[0].
   */
  public static void restrict(String schema, String type, String name, String action, long[] key) {
    try {
      key[0] = add(PolicyTable.RowConstants.RESTRICT, schema, type, name, action);
    } catch (IdNotFoundException ex) {
      if (debug())
        ex.printStackTrace();
      key[0] = -1;
    } catch (ClassNotFoundException ex) {
      if (debug())
        ex.printStackTrace();
      key[0] = -1;
    }
  }

  /**
   * revoke access to <schema> for the second argument.
   */
  public static void revoke(String schema, String type, String name, String action) {
    // Disables only matching grant rows. Lookup failures are swallowed and printed only when
    // debugging.
    try {
      deactivate(PolicyTable.RowConstants.GRANT, schema, type, name, action);
    } catch (IdNotFoundException ex) {
      if (debug())
        ex.printStackTrace();
    } catch (ClassNotFoundException ex) {
      if (debug())
        ex.printStackTrace();
    }
  }

  /**
   * return a Selecter for the PolicyTable.
   */
  static PolicyTable.Selecter selecter() {
    return getTable().new Selecter();
  }

  /**
   * set the debugging output level.
   */
  public static void setDebugLevel(int n) {
    debugLevel = n;
  }

  /**
   * return an Updater for the PolicyTable.
   */
  static PolicyTable.Updater updater() {
    // Bound to the id that is current when this is called.
    return getTable().new Updater(manager.currentId());
  }
}
