package oracle.aurora.rdbms.security;

import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Enumeration;

import oracle.aurora.vm.Id;

/**
  * PolicyTableProxy is a read-only PermissionCollection whose implies()
  * checks are answered from the policy table for one schema.
 **/
public class PolicyTableProxy extends PermissionCollection {

  /**
   * Fixed at construction. Every check is made for this schema.
   */
  private Id schema;
  TableGetter tableGetter;

  /**
    * PolicyTableProxy's constructor -- `schema' has its privileges looked up in the table from `tableGetter'.
    *
    * @param schema  Id object for the schema issuing operations.
    * @see     oracle.aurora.rdbms.security.PolicyTable
   **/
  public PolicyTableProxy(Id schema, TableGetter tableGetter) {
    this.schema = schema;
    this.tableGetter = tableGetter;
    // Marked read-only. add() below also ignores its argument instead of storing it.
    this.setReadOnly();
  }

  /**
    * Adding is ignored; the collection is read-only.
    *
    * @param permission  Permission object.
   **/
  public void add(Permission permission) {
    return;
  }

  /**
    * Materialize a full Enumeration of all permissions granted to `schema'.
    *
    * @return  Enumeration of all permissions granted to `schema'.
   **/
  public Enumeration elements() {
    // Materializes the whole collection on every call; nothing is cached.
    return getPermissions().elements();
  }

  /**
    * Materialize a PermissionCollection with all permissions granted to `schema'.
    *
    * @return  all permissions granted to `schema', or an empty collection if there is no table.
   **/
  public PermissionCollection getPermissions() {
    // The table is fetched on every call, so a table that appears later is used.
    PolicyTable table = tableGetter.table();
    if (table == null)
      return new Permissions();
    else
      return table.getPermissionsFor(schema);
  }

  /**
    * Return a PermissionCollection that checks `schema's permissions for a particular implicand.
    *
    * @return  collection answering implies() for `implicand'.
   **/
  public PermissionCollection getPermissionsFor(Permission implicand) {
    return new Type(this, implicand);
  }

  /**
    * Decide if `schema' has been granted `permission'.
    *
    * This is checked against the policy table.
    *
    * @param permission  Permission object, constructed with the requisite name and action.
    * @return  true if and only if `permission' is implied by granted permissions.
    * @see     oracle.aurora.rdbms.security.PolicyTable
   **/
  public boolean implies(Permission permission) {
    // Asks the table only about this permission instead of building every grant for the schema.
    boolean result = getPermissionsFor(permission).implies(permission);
    return result;
  }

  /**
    * Return a string naming the schema of this proxy.
    *
    * @return  String-ified representation of this proxy.
   **/
  public String toString() {
    return "PolicyTableProxy("+schema+")";
  }

  /**
   * A collection tied to one requested permission. The type field appears only in toString.
   */
  static class Type extends PermissionCollection {
    private final PolicyTableProxy proxy;
    private Permission type;

    Type(PolicyTableProxy proxy, Permission type) {
      this.proxy = proxy;
      this.type = type;
    }

    public void add(Permission permission) {
      return;
    }

    public Enumeration elements() {
      throw new Error("Not Yet Implemented");
    }

    PolicyTableProxy getProxy() {
      return proxy;
    }

    public boolean implies(Permission implicand) {
      PolicyTable table = proxy.tableGetter.table();
      // With no table, every check is denied.
      if (table == null)
        return false;
      else
        return table.getPermissions(proxy.schema, implicand).implies(implicand);
    }

    public String toString() {
      return "PolicyTableProxy.Type("+proxy.schema+","+type+")";
    }
  }

  /**
   * Lets a proxy fetch the table when it is needed, instead of holding on to one.
   */
  public static interface TableGetter {
    public PolicyTable table();
  }
}
