/*
 * Serves java.security permissions from rows of a database table reached over one JDBC connection,
 * so each schema's rights come from stored grant and restriction rows. A permission check goes
 * from getPermissions to a per-schema SchemaPermissions held in schemaCache, then to a per-class
 * TypePermissions that builds Permission objects from the ACTIVE rows for that schema, PUBLIC and
 * the schema's groups. Reads use a snapshot of every row loaded once by allRows, or SQL built by
 * JdbcQuery. An Updater writes rows after checking its own PolicyTablePermission and sets changed,
 * so the next schema lookup runs refresh and drops every cache. Most SQL failures are recorded
 * through noteError instead of being thrown.
 */
package oracle.aurora.rdbms.security;

import java.lang.reflect.Constructor;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

import oracle.aurora.vm.Id;
import oracle.aurora.vm.IdManager;
import oracle.aurora.vm.IdNotFoundException;

/**
 * Extends Policy, so the platform can call getPermissions with any CodeSource; the nested query,
 * row and permission classes are inner classes that share this table's connection, manager and
 * caches.
 */
public class PolicyTable extends Policy {
  /**
   * Schema-qualified name, for example "APP" and "RULES" give "APP.RULES"; it is spliced into
   * every SQL statement.
   */
  private String         tableName;
  /**
   * Schema-qualified like tableName; insert takes keys from its nextval and reads them back
   * through currval.
   */
  private String         sequenceName;
  /**
   * Maps Id to SchemaPermissions; refresh replaces it with a new empty map, so all cached
   * collections are dropped together.
   */
  private Map            schemaCache;          // SchemaPermissions only
  /**
   * A single connection shared by every query and update; Updater.commit commits it.
   */
  private Connection     connection;
  private IdManager      manager;
  /**
   * These four Ids are resolved lazily; getId yields null when a name is not found, so a failed
   * lookup is retried on the next call.
   */
  private Id             publicSchema_;
  private Id             systemSchema_;
  private Id             javaSysPrivSchema_;
  private Id             javaUserPrivSchema_;
  /**
   * Snapshot of every row, null until allRows loads it and again after each refresh.
   */
  private Collection     all;                  // Collection of Row

  /**
   * Only the most recent recorded failure is kept; a later noteError overwrites it.
   */
  private SQLException   error;
  private boolean        changed;              // by an Updater since the last refresh

  /**
   * One-slot statement cache used by get and put; the string records which SQL the held statement
   * was prepared for.
   */
  private String         lastStatementString;
  private PreparedStatement  lastStatement;

  /**
   * refresh must run here because it creates schemaCache; getSchemaPermissionsFor would fail on a
   * null map without it.
   */
  public PolicyTable(IdManager manager, String connectString, String schemaName, String tableShortName, String sequenceName) throws SQLException {
    this.manager = manager;
    this.tableName = schemaName + "." + tableShortName;
    this.sequenceName = schemaName + "." + sequenceName;
    this.connection = DriverManager.getConnection(connectString);
    refresh();
  }

  /**
   * The "1 = 1" clause matches every row. The loop ends only when hasNext returns false, and that
   * happens after the iterator has closed its result set and statement. The loaded list is reused
   * until refresh sets it to null; this method does not call check itself.
   */
  synchronized Iterator allRows() {
    if (this.all == null) {
      Query allQuery = new JdbcQuery() {
        public String whereClause() {
          return "1 = 1";
        }
      };
      QueryIterator allQueryIterator = allQuery.rows();
      this.all = new LinkedList();
      while (allQueryIterator.hasNext()) {
        Row r = allQueryIterator.nextRow();
        this.all.add(r);
      }
    }
    return all.iterator();
  }

  /**
   * Refreshes only when an Updater has set changed since the last refresh, so ordinary lookups
   * keep their caches.
   */
  void check() {
    if (tableHasChanged()) {
      refresh();
    }
  }

  /**
   * Performs writes on behalf of one schema Id. updatePermissions is fetched once in the
   * constructor and stays that same collection even after a later refresh.
   */
  public class Updater implements JdbcStrings {

    Id updater;
    PermissionCollection updatePermissions;

    public Updater(Id updater) {
      this.updater = updater;
      this.updatePermissions = getSchemaPermissionsFor(updater);
    }

    /**
     * Returns true only when type is the SYS-owned PolicyTablePermission class and the part of
     * name before '#' names a type owned by the updater. For example, the name "5:pkg.Perm#x"
     * parses "5:pkg.Perm", whose schema is Id 5, and the result is true only if the updater is Id
     * 5. Names with no '#' and failed lookups yield false.
     */
    boolean bedrock(TypeDescriptor type, String name) {
      boolean result = false;
      TypeDescriptor bedrockType = new TypeDescriptor(systemSchema(), "oracle.aurora.rdbms.security.PolicyTablePermission");
      if (type.equals(bedrockType)) {
        try {
          int xHash = name.indexOf('#');
          if (xHash >= 0) {
            TypeDescriptor onType = new TypeDescriptor(name.substring(0, xHash));
            Id owner = onType.getSchema();
            result = updater.equals(owner);
          }
        } catch (IdNotFoundException e) {
        } catch (ClassNotFoundException e) {
        }
      }

      return result;
    }

    // check that updater can change the row with this key, as insert checks a new row
    void checkUpdate(long key) throws SQLException {
      Row r = null;
      PreparedStatement statement = PolicyTable.this.connection.prepareStatement(
          "select " + columns + " from " + PolicyTable.this.tableName + " where " + KEY + " = ?");
      // The finally block closes the statement even when the query throws.
      try {
        statement.setLong(1, key);
        ResultSet rows = statement.executeQuery();
        if (rows.next()) {
          r = new Row(rows);
        }
      } finally {
        statement.close();
      }
      if (r == null) {
        return;
      }
      Permission required = new PolicyTablePermission(r.type_schema + ":" + r.type_name + "#" + r.name);
      boolean isBedrock = false;
      // If the row's type schema cannot be resolved, the row is treated as not bedrock, so only
      // updatePermissions can allow the change.
      try {
        isBedrock = bedrock(r.getTypeDescriptor(), r.name);
      } catch (IdNotFoundException e) {
      }
      if (!updatePermissions.implies(required) && !isBedrock) {
        throw new SecurityException("policy table update " + r);
      }
    }

    /**
     * Commits first and then refreshes, so later permission checks re-read committed rows. If the
     * commit throws, the error is recorded and the caches are left as they were.
     */
    public void commit() {
      try {
        PolicyTable.this.connection.commit();
        PolicyTable.this.refresh();
      } catch (SQLException ex) {
        PolicyTable.this.noteError(ex);
      }
    }

    /**
     * Returns false only on SQLException. Setting changed makes the next getSchemaPermissionsFor
     * call refresh before it answers.
     */
    public boolean delete(long key) {
      boolean result = true;
      try {
        checkUpdate(key);
        String del = "delete from " + PolicyTable.this.tableName
                    + " where " + KEY + " = " + key;
        Statement statement = PolicyTable.this.connection.createStatement();
        statement.execute(del);
        PolicyTable.this.changed = true;
      } catch (SQLException ex) {
        PolicyTable.this.noteError(ex);
        result = false;
      }
      return result;
    }

    /**
     * Marks the row INACTIVE rather than removing it; TypePermissions.addRow skips non-ACTIVE
     * rows, so after a refresh the row neither grants nor restricts.
     */
    public boolean disable(long key) {
      boolean result = true;
      try {
        checkUpdate(key);
        String update = "update " + PolicyTable.this.tableName + " set "
                        + STATUS + " = " + RowConstants.INACTIVE
                        + " where " + KEY + " = " + key;
        Statement statement = PolicyTable.this.connection.createStatement();
        statement.executeUpdate(update);
        PolicyTable.this.changed = true;
      } catch (SQLException ex) {
        PolicyTable.this.noteError(ex);
        result = false;
      }
      return result;
    }

    /**
     * The reverse of disable: the row counts again once the caches are refreshed.
     */
    public boolean enable(long key) {
      boolean result = true;
      try {
        checkUpdate(key);
        String update = "update " + PolicyTable.this.tableName + " set "
                        + STATUS + " = " + RowConstants.ACTIVE
                        + " where " + KEY + " = " + key;
        Statement statement = PolicyTable.this.connection.createStatement();
        statement.executeUpdate(update);
        PolicyTable.this.changed = true;
      } catch (SQLException ex) {
        PolicyTable.this.noteError(ex);
        result = false;
      }
      return result;
    }

    /**
     * Convenience form that wraps the type's schema and class name into a TypeDescriptor.
     */
    public long insert(int kind, Id schema,
                       Id typeSchema, String type,
                       String name, String action) {
      return insert(kind, schema,
                    new TypeDescriptor(typeSchema, type), name, action);
    }

    /**
     * The permission check runs before any SQL. A SecurityException is not caught here, so it
     * propagates and the finally block sees a null statement. The seven parameters follow the
     * order of columns, and the sequence's nextval fills key. Returns the new key, or -1 after an
     * SQLException.
     */
    public long insert(int kind, Id schema,
                       TypeDescriptor type, String name, String action) {
      long result;
      PreparedStatement statement = null;
      try {
        // check that updater can grant this
        Permission required = new PolicyTablePermission(type.unparse() + "#" + name);
        if (!updatePermissions.implies(required) && !bedrock(type, name)) {
          throw new SecurityException("policy table update " + type + ", " + name);
        }
        // The VALUES list matches columns in order: kind#, grantee#, type_schema#, type_name,
        // name, action, status# and key.
        String insertCommand
            = "insert into " + PolicyTable.this.tableName
            + "( " + columns + ") "
            + "values "
            + "(?, ?, ?, ?, ?, ?, ?, "
            + PolicyTable.this.sequenceName + ".nextval ) ";
        statement = PolicyTable.this.connection.prepareStatement(insertCommand);
        statement.setInt(1, kind);              // GRANT or RESTRICT
        statement.setInt(2, schema.getNumber());
        statement.setInt(3, type.getSchemaNumber());
        statement.setString(4, type.getName());
        statement.setString(5, name);
        statement.setString(6, action);
        statement.setInt(7, RowConstants.ACTIVE);
        statement.executeUpdate();
        PolicyTable.this.changed = true;
        statement.close();

        // retrieve a sequence:
        String seq
            = "select "
            + PolicyTable.this.sequenceName + ".currval"
            + " from dual";
        statement = PolicyTable.this.connection.prepareStatement(seq);
        ResultSet r = statement.executeQuery();
        r.next();
        result = r.getLong(1);
        statement.close();
      } catch (SQLException ex) {
        PolicyTable.this.noteError(ex);
        result = -1;
      } finally {
        // A second close after the success path has no effect, because JDBC defines close on a
        // closed statement that way.
        if (statement != null) {
          try {
            statement.close();
          } catch (SQLException ignore) {
          }
        }
      }
      return result;
    }
  }

  /**
   * The exists and match methods filter the in-memory snapshot; select runs SQL against the table.
   */
  public class Selecter implements JdbcStrings {
    /**
     * True if any cached row's name equals what.
     */
    public boolean exists(final String what) {
      Query q = new FilterQuery() {
        protected boolean check(Row r) {
          return r.name.equals(what);
        }
      };
      return q.exists();
    }

    /**
     * Bit (1 << n) in kmask means column n must match row; clear bits are ignored, and bit 0 is
     * unused because column numbers start at 1. For example, kmask 36, which is (1 << 2) | (1 <<
     * 5), matches rows with the same grantee and name. A kmask of 0 matches every row, so the
     * result is just whether the snapshot is empty.
     */
    public boolean exists(final Row row, final int kmask) {
      Query q = new FilterQuery() {
        protected boolean check(Row r) {
          return (
              (((kmask & (1 << KIND_COLUMN)) == 0) || (row.kind == r.kind))

              && (((kmask & (1 << SCHEMA_COLUMN)) == 0) ||
                  (row.schema == r.schema))

              && (((kmask & (1 << TYPE_SCHEMA_COLUMN)) == 0) ||
                  (row.type_schema == r.type_schema))

              && (((kmask & (1 << TYPE_NAME_COLUMN)) == 0) ||
                  row.type_name.equals(r.type_name))

              && (((kmask & (1 << NAME_COLUMN)) == 0) ||
                  Objects.equals(row.name, r.name))

              && (((kmask & (1 << ACTION_COLUMN)) == 0) ||
                  Objects.equals(row.action, r.action))

              && (((kmask & (1 << STATUS_COLUMN)) == 0) ||
                  (row.status == r.status))

              && (((kmask & (1 << KEY_COLUMN)) == 0) ||
                  (row.key == r.key)));
        }
      };
      return q.exists();
    }

    /**
     * Same predicate as exists, but returns a lazy iterator over every matching row.
     */
    QueryIterator match(final Row row, final int kmask) {
      Query q = new FilterQuery() {
        protected boolean check(Row r) {
          return ( ((kmask & (1 << KIND_COLUMN)) == 0)
               || ( row.kind == r.kind))

              && (((kmask & (1 << SCHEMA_COLUMN)) == 0) ||
                  (row.schema == r.schema))

              && (((kmask & (1 << TYPE_SCHEMA_COLUMN)) == 0) ||
                  (row.type_schema == r.type_schema))

              && (((kmask & (1 << TYPE_NAME_COLUMN)) == 0) ||
                  row.type_name.equals(r.type_name))

              && (((kmask & (1 << NAME_COLUMN)) == 0) ||
                  Objects.equals(row.name, r.name))

              && (((kmask & (1 << ACTION_COLUMN)) == 0) ||
                  Objects.equals(row.action, r.action))

              && (((kmask & (1 << STATUS_COLUMN)) == 0) ||
                  (row.status == r.status))

              && (((kmask & (1 << KEY_COLUMN)) == 0) ||
                  (row.key == r.key));
        }
      };
      return q.rows();
    }

    /**
     * Builds SQL text for the same kmask rule: numeric columns as numbers, strings as quoted
     * literals, and null strings as "is null". For example, kmask 36 with grantee 12 and name
     * "a'b" gives "grantee# = 12 and name = 'a''b'". A kmask of 0 gives an empty string.
     */
    String matchQ(Row r, int kmask) {
      StringBuffer where = new StringBuffer();
      for (int x = KIND_COLUMN; x <= LAST_COLUMN; x++) {
        if ((kmask & (1 << x)) != 0) {
          if (where.length() != 0) {
            where.append(" and ");
          }
          where.append(columnNames[x]);
          if (isInt[x]) {
            where.append(" = " + r.getInt(x));
          } else {
            if (r.getString(x) == null) {
              where.append(" is null ");
            } else {
              where.append(" = '");
              // quotes are doubled so the value stays a single SQL literal
              where.append(r.getString(x).replace("'", "''"));
              where.append("'");
            }
          }
        }
      }
      return where.toString();
    }

    /**
     * The caller's text is appended after "where" exactly as given.
     */
    public QueryIterator select(String where) {
      Query q = new JdbcQuery() {
        protected String whereClause() {
          return where;
        }
      };
      return q.rows();
    }
  }

  public synchronized void clearLastError() {
    error = null;
  }

  private static int debugLevel() {
    return PolicyTableManager.getDebugLevel();
  }

  /**
   * Hands out the held statement only when it was stored for the same SQL string, and empties the
   * slot so the caller owns it; otherwise returns null.
   */
  synchronized PreparedStatement get(String s) {
    PreparedStatement result = null;
    if ((lastStatementString != null) && lastStatementString.equals(s)) {
      result = lastStatement;
      lastStatementString = null;
      lastStatement = null;
    }
    return result;
  }

  /**
   * Converts IdNotFoundException into a null result.
   */
  private Id getId(String name) {
    Id id = null;
    try {
      id = manager.getId(name);
    } catch (IdNotFoundException e) {
      // drop
    }
    return id;
  }

  public synchronized SQLException getLastError() {
    return error;
  }

  /**
   * Read and clear happen under one lock, so no error recorded between them is lost.
   */
  public synchronized SQLException getLastErrorAndClear() {
    SQLException result = error;
    error = null;
    return result;
  }

  public IdManager getManager() {
    return manager;
  }

  /**
   * Code sources that are not a SchemaCodeSource, including null, get the permissions of PUBLIC.
   */
  public PermissionCollection getPermissions(CodeSource codeSource) {
    PermissionCollection collection;
    if (codeSource instanceof SchemaCodeSource) {
      collection = getPermissions((SchemaCodeSource)codeSource);
    } else {
      collection = getPermissionsFor(publicSchema());
    }
    return collection;
  }

  public PermissionCollection getPermissions(SchemaCodeSource codeSource) {
    return getPermissionsFor(codeSource.getUser());
  }

  /**
   * Returns the per-class part of a schema's permissions for the implicand's runtime class,
   * building it on first use.
   */
  public PermissionCollection getPermissions(Id schema, Permission implicand) {
    return getSchemaPermissionsFor(schema).getTypePermissionsFor(implicand);
  }

  public PermissionCollection getPermissionsFor(Id schema) {
    return getSchemaPermissionsFor(schema);
  }


  /**
   * The proxy receives the schema and a getter that always returns this table.
   */
  public PolicyTableProxy getProxy(final Id schema) {
    final PolicyTable self = this;
    PolicyTableProxy.TableGetter getter =
      new PolicyTableProxy.TableGetter() {
        public PolicyTable table() {
          return self;
        }
      };
    return new PolicyTableProxy(schema, getter);
  }

  /**
   * check runs first so a pending change clears the cache before the lookup. Entries are keyed by
   * Id, so they depend on Id's equals and hashCode.
   */
  synchronized SchemaPermissions getSchemaPermissionsFor(Id schema) {
    check();
    SchemaPermissions permissions = (SchemaPermissions) schemaCache.get(schema);
    if (permissions == null) {
      permissions = new SchemaPermissions(this, schema);
      schemaCache.put(schema, permissions);
    }
    return permissions;
  }

  public String getSequenceName() {
    return sequenceName;
  }

  public String getTableName() {
    return tableName;
  }

  Id javaSysPrivSchema() {
    if (javaSysPrivSchema_ == null) {
      javaSysPrivSchema_ = getId("JAVASYSPRIV");
    }
    return javaSysPrivSchema_;
  }

  private Id javaUserPrivSchema() {
    if (javaUserPrivSchema_ == null) {
      javaUserPrivSchema_ = getId("JAVAUSERPRIV");
    }
    return javaUserPrivSchema_;
  }

  /**
   * Prints the stack trace and keeps the error for getLastError; only the latest one is stored.
   */
  synchronized void noteError(SQLException error) {
    error.printStackTrace();
    this.error = error;
  }

  static void output(String msg) {
    System.out.println(msg);
  }

  Id publicSchema() {
    if (publicSchema_ == null) {
      publicSchema_ = getId("PUBLIC");
    }
    return publicSchema_;
  }

  /**
   * Closes any held statement before replacing it; refresh calls put(null, null) just to close it
   * and empty the slot.
   */
  synchronized void put(String s, PreparedStatement stmt) {
    if (lastStatement != null) {
      try {
        lastStatement.close();
      } catch (SQLException ex) {
        noteError(ex);
      }
    }
    lastStatementString = s;
    lastStatement = stmt;
  }

  /**
   * Closes the held statement and discards the row snapshot and every SchemaPermissions. Objects
   * already handed out, such as an Updater's updatePermissions, keep their old contents.
   */
  public synchronized void refresh() {
    put(null, null);
    all = null;
    schemaCache = new HashMap();
    changed = false;
  }

  Id systemSchema() {
    if (systemSchema_ == null) {
      systemSchema_ = getId("SYS");
    }
    return systemSchema_;
  }

  synchronized boolean tableHasChanged() {
    return changed;
  }

  /**
   * exists reads at most one row and then closes the iterator, so JDBC resources are released at
   * once.
   */
  public abstract class Query {
    boolean exists() {
      QueryIterator it = rows();
      boolean hasOne = it.hasNext();
      it.close();
      return hasOne;
    }

    abstract QueryIterator rows();
  }

  /**
   * close releases any resources held; nextRow returns the next Row without needing a cast.
   */
  public interface QueryIterator extends Iterator {
    void close();
    Row nextRow();
  }

  /**
   * atRow means hasNext has moved the cursor to a row that nextRow has not taken yet. If the query
   * fails in the constructor, resultSet stays null and hasNext returns false at once.
   */
  public class JdbcQueryIterator implements QueryIterator {

    PreparedStatement statement;
    String statementString;
    ResultSet resultSet;
    boolean atRow;

    JdbcQueryIterator(PreparedStatement statement, String statementString) {
      this.statement = statement;
      this.statementString = statementString;
      try {
        this.resultSet = statement.executeQuery();
      } catch (SQLException ex) {
        noteError(ex);
      }
      this.atRow = false;
    }

    public void close() {
      finalize();
    }

    /**
     * Closes the result set and statement once; a null resultSet marks the iterator as finished,
     * so later calls only reset atRow.
     */
    public void finalize() {
      if (this.resultSet != null) {
        try {
          this.resultSet.close();
          this.statement.close();
        } catch (SQLException ignored) {
        }
        this.resultSet = null;
      }
      this.atRow = false;
    }

    /**
     * Moves the cursor only when no row is pending, so repeated hasNext calls do not skip rows. On
     * end of data or an error it closes the iterator, and from then on it returns false.
     */
    public boolean hasNext() {
      try {
        if (!atRow && (resultSet != null)) {
          if (resultSet.next()) {
            atRow = true;
          } else {
            finalize();
          }
        }
      } catch (SQLException ex) {
        finalize();
        noteError(ex);
      }
      return resultSet != null;
    }

    public Object next() {
      return nextRow();
    }

    /**
     * Must follow a true hasNext; the Row is read from the cursor's current position, and a call
     * without a pending row throws even if rows remain.
     */
    public Row nextRow() throws NoSuchElementException {
      if (!atRow) {
        throw new NoSuchElementException();
      }
      atRow = false;
      Row r = new Row(resultSet);
      return r;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Turns whereClause into a full select over all columns of this table.
   */
  public abstract class JdbcQuery extends Query {
    String stmtString;

    public QueryIterator rows() {
      PreparedStatement s = statement();
      return new JdbcQueryIterator(s, statementString());
    }

    /**
     * Prepares a fresh statement on each call while holding the table's lock. If preparing fails,
     * the error is recorded and a query that returns no rows is used instead, so iteration ends at
     * once; if even that fails, an Error is thrown.
     */
    public PreparedStatement statement() {
      String s = statementString();
      PreparedStatement statement;
      synchronized (PolicyTable.this) {
        PreparedStatement stmt = null;
        if ( stmt == null) {
          try {
            stmt = PolicyTable.this.connection.prepareStatement(s); 
          } catch (SQLException ex) {
            noteError(ex);
            try {
              stmt = PolicyTable.this.connection.prepareStatement("select * from dual where 1 = 0 ");
            } catch (SQLException e) {
              throw new Error("could not create any PreparedStatement");
            }
          }
        }
        statement = stmt;
      }
      return statement;
    }

    protected abstract String whereClause();

    /**
     * Built once and cached, so whereClause runs at most once per query object.
     */
    String statementString() {
      if (stmtString == null) {
        stmtString = "select "
               + JdbcStrings.columns
               + " from " + PolicyTable.this.tableName
               + " where "
               + whereClause();
      }
      return stmtString;
    }
  }

  /**
   * Filters the cached snapshot in memory with check; close does nothing because no JDBC resources
   * are held.
   */
  public abstract class FilterQuery extends Query {
    public FilterQuery() {
      super();
    }

    protected abstract boolean check(Row r);

    public QueryIterator rows() {
      return new FilterQueryIterator(allRows()) {
        public boolean check(Row r) {
          return FilterQuery.this.check(r);
        }
        public void close() {
        }
      };
    }
  }

  /**
   * next holds one row that has passed check but has not been returned yet.
   */
  public abstract class FilterQueryIterator implements QueryIterator {
    private Row      next;
    private Iterator it;

    public FilterQueryIterator(Iterator it) {
      this.it = it;
    }

    abstract boolean check(Row r);

    public abstract void close();

    public boolean hasNext() {
      setNext();
      return next != null;
    }

    public Object next() {
      return nextRow();
    }

    public Row nextRow() {
      setNext();
      if (next == null) {
        throw new NoSuchElementException();
      }
      Row result = next;
      next = null;
      return result;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    /**
     * Skips rows that fail check until one passes or the source ends; nothing is consumed while a
     * row is already pending.
     */
    private void setNext() {
      while ((next == null) && it.hasNext()) {
        Row r = (Row) it.next();
        if (check(r)) {
          next = r;
        }
      }
    }
  }

  /**
   * Selects the rows of one permission class whose grantee is the schema, PUBLIC or one of the
   * schema's groups. rows filters the snapshot with check, and whereClause gives the equivalent
   * SQL text.
   */
  class QuerySchemaAndType extends FilterQuery {
    Id schema;
    HashSet relevant;
    Class permissionClass;
    int type_schema;
    String type_name;

    /**
     * If the class's owner cannot be resolved, the fields fall back to -1 and a placeholder name,
     * so construction does not fail.
     */
    QuerySchemaAndType(Id schema, Class permissionClass) {
      this.schema = schema;
      this.permissionClass = permissionClass;
      TypeDescriptor td;
      try {
        td = new TypeDescriptor(permissionClass);
        this.type_schema = td.getSchemaNumber();
        this.type_name = td.getName();
      } catch (IdNotFoundException e) {
        // last-ditch effort
        this.type_schema = -1;
        this.type_name = "<InvalidName>";
      }
    }

    /**
     * The grantee number is resolved to an Id only after the type matches; a grantee that cannot
     * be resolved makes the row not match.
     */
    protected boolean check(Row r) {
      boolean type_ok = (type_schema == r.type_schema) && type_name.equals(r.type_name);
      boolean schema_ok = false;
      if (type_ok) {
        try {
          Id rowSchema = PolicyTable.this.manager.getId(r.schema);
          schema_ok = getRelevant().contains(rowSchema);
        } catch (IdNotFoundException e) {
        }
      }
      return type_ok && schema_ok;
    }

    /**
     * Built once per query. The HashSet drops duplicates, for example when the schema is also one
     * of its own groups.
     */
    HashSet getRelevant() {
      if (relevant == null) {
        relevant = new HashSet();
        relevant.add(schema);
        relevant.add(PolicyTable.this.publicSchema());
        Id roles[] = schema.getGroups();
        for (int xRole = 0; xRole < roles.length; xRole++) {
          relevant.add(roles[xRole]);
        }
      }
      return relevant;
    }

    /**
     * For relevant Ids 12 and 1 and the type "java.io.FilePermission" in schema 0, this gives
     * "grantee# in (12, 1) and type_name = 'java.io.FilePermission' and type_schema# = 0". The
     * order of the Ids follows HashSet iteration.
     */
    protected String whereClause() {
      HashSet relevant = getRelevant();
      StringBuffer schemaTest = new StringBuffer(JdbcStrings.SCHEMA + " in (");
      Iterator it = relevant.iterator();
      boolean first = true;
      while (it.hasNext()) {
        if (first) {
          first = false;
        } else {
          schemaTest.append(", ");
        }
        Id nextId = (Id) it.next();
        schemaTest.append(Integer.toString(nextId.getNumber()));
      }
      schemaTest.append(")");
      String w = schemaTest
             + " and " + JdbcStrings.TYPE_NAME
             + " = '" + type_name + "' and "
             + JdbcStrings.TYPE_SCHEMA + " = " + type_schema;
      return w;
    }
  }

  /**
   * An in-memory copy of one table row; kind and status hold RowConstants codes, and schema and
   * type_schema hold schema numbers.
   */
  public class Row implements JdbcStrings, RowConstants {
    public int    kind;
    public int    schema;
    public int    type_schema;
    public String type_name;
    public String name;
    public String action;
    public int    status;
    public long    key;

    public Row(int kind, int schema, int type_schema, String type_name,
               String name, String action, int status, long key) {
      super();
      this.kind = kind;
      this.schema = schema;
      this.type_schema = type_schema;
      this.type_name = type_name;
      this.name = name;
      this.action = action;
      this.status = status;
      this.key = key;
    }

    /**
     * Reads by position 1 to 8, so the select must list columns in JdbcStrings order. On failure
     * the row is marked INACTIVE, and addRow then ignores it.
     */
    public Row(ResultSet resultSet) {
      super();
      try {
        this.kind = resultSet.getInt(KIND_COLUMN);
        this.schema = resultSet.getInt(SCHEMA_COLUMN);
        this.type_schema = resultSet.getInt(TYPE_SCHEMA_COLUMN);
        this.type_name = resultSet.getString(TYPE_NAME_COLUMN);
        this.name = resultSet.getString(NAME_COLUMN);
        this.action = resultSet.getString(ACTION_COLUMN);
        this.status = resultSet.getInt(STATUS_COLUMN);
        this.key = resultSet.getLong(KEY_COLUMN);
      } catch (SQLException ex) {
        noteError(ex);
        this.status = INACTIVE;
      }
    }

    /**
     * Kind codes (GRANT, RESTRICT) and status codes (ACTIVE, INACTIVE) have different values, so
     * one switch can name both; any other value is shown as a number.
     */
    String enumConstant(int x) {
      String result;
      switch(x) {
        case GRANT:
          result = "GRANT";
          break;
        case RESTRICT:
          result = "RESTRICT";
          break;
        case ACTIVE:
          result = "ACTIVE";
          break;
        case INACTIVE:
          result = "INACTIVE";
          break;
        default:
          result = Integer.toString(x);
          break;
      }
      return result;
    }

    /**
     * Columns that do not hold integers return 0; the key is narrowed to int.
     */
    public int getInt(int column) {
      int result = 0;
      switch (column) {
        case KIND_COLUMN:
          result = kind;
          break;

        case SCHEMA_COLUMN:
          result = schema;
          break;

        case TYPE_SCHEMA_COLUMN:
          result = type_schema;
          break;

        case STATUS_COLUMN:
          result = status;
          break;

        case KEY_COLUMN:
          result = (int)key;
          break;
      }
      return result;
    }

    /**
     * Columns that do not hold strings return null.
     */
    public String getString(int column) {
      String result = null;
      switch (column) {
        case TYPE_NAME_COLUMN:
          result = type_name;
          break;

        case NAME_COLUMN:
          result = name;
          break;

        case ACTION_COLUMN:
          result = action;
          break;
      }
      return result;
    }

    public TypeDescriptor getTypeDescriptor() throws IdNotFoundException {
      return new TypeDescriptor(type_schema, type_name);
    }

    /**
     * Resolves the class through its owning schema, then builds the instance; lookup failures
     * become InstantiationException.
     */
    public Permission instantiate() throws InstantiationException {
      Permission result = null;
      try {
        result = instantiate(getTypeDescriptor().classForName());
      } catch (IdNotFoundException ex) {
        throw new InstantiationException(ex.toString());
      } catch (ClassNotFoundException ex) {
        throw new InstantiationException(ex.toString());
      }
      return result;
    }

    /**
     * When action is null, the (String) constructor is tried first; if that is missing or fails,
     * the (String, String) constructor is tried. For example, name "/tmp/x" with action "read"
     * goes straight to the two-argument form. Exceptions from the constructors are swallowed, and
     * InstantiationException is thrown only when both forms fail.
     */
    private Permission instantiate(Class permissionClass)
                             throws InstantiationException {
      Object permission = null;
      if ((permission == null) && (action == null)) {
        try {
          Class oneArgParams[] = { String.class };
          Object args[] = { name };
          Constructor ctor = permissionClass.getConstructor(oneArgParams);
          permission = ctor.newInstance(args);
        } catch (Exception ignore) {
        }
      }
      if (permission == null) {
        try {
          Class twoArgParams[] = { String.class, String.class };
          Object args[] = { name, action };
          Constructor ctor = permissionClass.getConstructor(twoArgParams);
          permission = ctor.newInstance(args);
        } catch (Exception ignore) {
        }
      }
      if (permission == null) {
        throw new InstantiationException("could not create specified Permission"
                                   + ": " + permissionClass
                                   + ", name " + name
                                   + ", action " + action);
      }
      return (Permission)permission;
    }

    public String toString() {
      return "<" + enumConstant(kind) + ", " + schema + ", "
                 + type_schema + ", " + type_name + ", "
                 + name + ", " + action + ", "
                 + enumConstant(status) + ", " + key
                 + ">";
    }
  }

  /**
   * Codes stored in the kind# and status# columns.
   */
  public interface RowConstants {
    int GRANT = 0;
    int RESTRICT = 1;
    int ACTIVE = 2;
    int INACTIVE = 3;
  }

  /**
   * The order of columns must match the positions read in Row(ResultSet) and the parameters bound
   * in insert.
   */
  public interface JdbcStrings {
    public String columns = "kind#, grantee#, type_schema#, type_name, name,"
             + " action, status#, key";

    /**
     * Numbered from 1 so they serve as JDBC column indices, as bit positions in a kmask and as
     * indices into columnNames and isInt.
     */
    public int KIND_COLUMN = 1;
    public int SCHEMA_COLUMN = 2;
    public int TYPE_SCHEMA_COLUMN = 3;
    public int TYPE_NAME_COLUMN = 4;
    public int NAME_COLUMN = 5;
    public int ACTION_COLUMN = 6;
    public int STATUS_COLUMN = 7;
    public int KEY_COLUMN = 8;
    public int LAST_COLUMN = 8;

    public String KIND = "kind#";
    public String SCHEMA = "grantee#";
    public String TYPE_SCHEMA = "type_schema#";
    public String TYPE_NAME = "type_name";
    public String NAME = "name";
    public String ACTION = "action";
    public String STATUS = "status#";
    public String KEY = "key";

    /**
     * Index 0 is empty so each index equals its column number.
     */
    public String[] columnNames = new String[] {
        "", KIND, SCHEMA, TYPE_SCHEMA, TYPE_NAME, NAME, ACTION, STATUS, KEY };

    /**
     * Tells matchQ which columns to write as numbers instead of quoted strings.
     */
    public boolean[] isInt = initIsInt();

    static boolean[] initIsInt() {
      boolean[] flags = new boolean[KEY_COLUMN + 1];
      flags[KIND_COLUMN] = true;
      flags[SCHEMA_COLUMN] = true;
      flags[TYPE_SCHEMA_COLUMN] = true;
      flags[STATUS_COLUMN] = true;
      flags[KEY_COLUMN] = true;
      return flags;
    }
  }

  /**
   * Identifies a class by its owning schema Id and its class name; equals and hashCode both use
   * the two fields, so they agree.
   */
  public class TypeDescriptor {

    private Id schema;
    private String className;

    public TypeDescriptor(int number, String className)
                      throws IdNotFoundException {
      init(PolicyTable.this.manager.getId(number), className);
    }

    public TypeDescriptor(Class clazz)
                      throws IdNotFoundException {
      super();
      this.className = clazz.getName();
      this.schema = PolicyTable.this.manager.owner(clazz);
    }

    public TypeDescriptor(String refString)
                             throws IdNotFoundException, ClassNotFoundException {
      parse(refString);
    }

    public TypeDescriptor(String schemaName, String className)
                      throws IdNotFoundException {
      init(schemaName, className);
    }

    public TypeDescriptor(Id schema, String className) {
      init(schema, className);
    }

    /**
     * Loads the class through its schema's lookupClass rather than through the caller's class
     * loader.
     */
    public Class classForName() throws ClassNotFoundException {
      return getSchema().lookupClass(className);
    }

    public boolean equals(Object rhs) {
      boolean result = false;
      if (rhs instanceof TypeDescriptor) {
        TypeDescriptor rhsT = (TypeDescriptor)rhs;
        result = schema.equals(rhsT.schema) && className.equals(rhsT.className);
      }
      return result;
    }

    public String getName() {
      return className;
    }

    public Id getSchema() {
      return schema;
    }

    public int getSchemaNumber() {
      return schema.getNumber();
    }

    public int hashCode() {
      return schema.hashCode() + className.hashCode();
    }

    void init(String schemaName, String className) throws IdNotFoundException {
      this.schema = PolicyTable.this.manager.getId(schemaName);
      this.className = className;
    }

    void init(Id schema, String className) {
      this.schema = schema;
      this.className = className;
    }

    /**
     * Three forms are accepted: "12:pkg.C" uses schema number 12; "OWNER:pkg.C" resolves the owner
     * by name; and a bare "pkg.C" loads the class with Class.forName and takes its owner. The
     * leading-digit test picks the numeric form, and a string that starts with ':' falls into the
     * named branch with an empty owner. Every branch ends by resolving the schema number to an Id.
     */
    void parse(String t) throws IdNotFoundException, ClassNotFoundException {
      String cName;
      int sNumber;
      int xColon = t.indexOf(":");
      if ((xColon > 0) && (Character.isDigit(t.charAt(0)))) {
        cName = t.substring(xColon + 1);
        sNumber = Integer.parseInt(t.substring(0, xColon));
      } else if (xColon >= 0) {
        cName = t.substring(xColon + 1);
        String ownerName = t.substring(0, xColon);
        Id owner = PolicyTable.this.manager.getId(ownerName);
        sNumber = owner.getNumber();
      } else {
        Class typeClass = Class.forName(t);
        Id owner = PolicyTable.this.manager.owner(typeClass);
        cName = t;
        sNumber = owner.getNumber();
      }
      this.className = cName;
      this.schema = PolicyTable.this.manager.getId(sNumber);
    }

    public String toString() {
      return schema + ":" + className;
    }

    /**
     * Gives the numeric "number:class" form, which parse accepts; the Updater builds
     * PolicyTablePermission names from it.
     */
    public String unparse() {
      return schema.getNumber() + ":" + className;
    }
  }

  /**
   * All permissions of one Permission class for one schema, built once in the constructor from the
   * row snapshot.
   */
  static class TypePermissions extends PermissionCollection {

    private final PolicyTable policyTable;

    Id              schema;
    Class           permissionClass;
    /**
     * grantAccum answers implies for the grants; grantList holds the same grants so restrictions
     * can be compared with each grant one by one.
     */
    PermissionCollection grantAccum;
    Permissions     grantList;
    Permissions     restrictList;

    TypePermissions(PolicyTable policyTable, Id schema, Class permissionClass, PermissionCollection collector) {
      this.policyTable = policyTable;
      this.schema = schema;
      this.permissionClass = permissionClass;
      this.grantAccum = collector;
      init();                            // instantiates all Permission's
    }

    /**
     * Ignores additions; only addRow fills the collections.
     */
    public void add(Permission permission) {
    }

    /**
     * Only ACTIVE rows count. GRANT rows go to both grant collections, and a row of any other kind
     * becomes a restriction. A row whose permission cannot be built is skipped.
     */
    void addRow(Row row) {
      try {
        Permission permission = row.instantiate(permissionClass);
        if (row.status == RowConstants.ACTIVE) {
          if (row.kind == RowConstants.GRANT) {
            grantAccum.add(permission);
            if (grantList == null) {
              grantList = new Permissions();
            }
            grantList.add(permission);
          } else {
            if (restrictList == null) {
              restrictList = new Permissions();
            }
            restrictList.add(permission);
          }
        }
      } catch (InstantiationException ignore) {
      }
    }

    public Enumeration elements() {
      throw new Error("Not yet Implemented");
    }

    /**
     * A grant is required, and any restriction that implies the implicand vetoes it unless some
     * grant is implied by that restriction and itself implies the implicand. For example, with a
     * FilePermission grant "/tmp/-" read and a restriction "/tmp/secret" read, a check of
     * "/tmp/secret" read fails, while "/tmp/a" read passes. Adding a grant "/tmp/secret" read
     * makes the first check pass.
     */
    public boolean implies(Permission implicand) {
      // First check the grants.
      boolean result = grantAccum.implies(implicand);

      // Need to handle restrictions ...
      if (result && (restrictList != null)) {
        Enumeration restrictions = restrictList.elements();
        while (restrictions.hasMoreElements() && result) {
          Permission restriction = (Permission)restrictions.nextElement();
          if (restriction.implies(implicand)) {
            // we found a restriction that says this implicand
            // cannot be implied unless there is a grant that both
            // restricts and implies the implicand.
            boolean satisfied = false;
            Enumeration grants = grantList.elements();
            while (grants.hasMoreElements() && !satisfied) {
              Permission grant = (Permission)grants.nextElement();
              satisfied = restriction.implies(grant) && grant.implies(implicand);
            }
            if (!satisfied) {
              result = false;
            }
          }
        }
      }

      // Successes are printed only at levels 4 and above, with the grants added above 4. Failures
      // print a message at level 1, a stack trace at level 2, and the grants plus a trace at 3 and
      // above.
      int dLevel = debugLevel();
      if (dLevel > 0) {
        if (result) {
          if (dLevel > 4) {
            output("" + this + "(" + grantAccum + ") implies " + implicand);
          } else if (dLevel > 3) {
            output("" + this + " implies " + implicand);
          }
        } else {
          String msg = "" + this + " does not imply " + implicand;
          switch (dLevel) {
          case 1:
            output(msg);
            break;
          case 2:
            new Exception(msg).printStackTrace();
            break;
          default:
            output("failed: grants " + grantAccum);
            new Exception(msg).printStackTrace();
            break;
          }
        }
      }

      return result;
    }

    /**
     * Uses the in-memory query, so only rows in the snapshot at construction are counted.
     */
    void init() {
      Query query = policyTable.new QuerySchemaAndType(schema, permissionClass);
      QueryIterator rows = query.rows();
      while (rows.hasNext()) {
        Row nextRow = rows.nextRow();
        addRow(nextRow);
      }
    }

    public String toString() {
      return "" + policyTable.tableName + "[" + schema + "," + permissionClass + "]";
    }
  }

  /**
   * Per-schema permissions that delegate each check to a TypePermissions for the implicand's
   * class; it is marked read-only and add does nothing.
   */
  static class SchemaPermissions extends PermissionCollection {

    private final PolicyTable policyTable;

    Map         typeCache;
    Id          schema;

    SchemaPermissions(PolicyTable policyTable, Id schema) {
      this.policyTable = policyTable;
      this.schema = schema;
      typeCache = new HashMap(); // class => TypePermissions
      setReadOnly();
    }

    public void add(Permission permission) {
    }

    public Enumeration elements() {
      throw new Error("Not yet Implemented");
    }

    /**
     * Keyed by the implicand's runtime class. The first use builds a TypePermissions, which reads
     * the rows, and the result is reused until refresh discards this SchemaPermissions. If
     * newPermissionCollection returns null, a general Permissions collects the grants instead.
     */
    synchronized TypePermissions getTypePermissionsFor(Permission implicand) {
      Class pClass = implicand.getClass();
      TypePermissions typePermissions = (TypePermissions) typeCache.get(pClass);
      if (typePermissions == null) {
        PermissionCollection collection = implicand.newPermissionCollection();
        if (collection == null) {
          collection = new Permissions();
        }
        typePermissions = new TypePermissions(policyTable, schema, pClass, collection);
        typeCache.put(pClass, typePermissions);
      }
      return typePermissions;
    }

    public boolean implies(Permission implicand) {
      boolean result = getTypePermissionsFor(implicand).implies(implicand);
      return result;
    }

    public String toString() {
      return "SchemaPermissions:" + schema;
    }
  }
}
