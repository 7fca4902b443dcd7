package oracle.aurora.rdbms.security;

import java.security.BasicPermission;
import java.security.Permission;
import java.security.PermissionCollection;

/**
 * The right to grant or restrict a permission in the policy table. Its name is
 * "<owner number>:<permission class>#<permission name>", for example
 * "0:java.io.FilePermission#/tmp/x"; a name ending in '*' implies every name
 * that starts with what precedes the '*'. The action, if given, is ignored.
 */
public final class PolicyTablePermission extends BasicPermission {

  public PolicyTablePermission(String name) {
    super(name);
  }

  public PolicyTablePermission(String name, String action) {
    super(name, action);
  }

  public boolean implies(Permission p) {
    if (!(p instanceof PolicyTablePermission))
      return false;
    String name = getName();
    if (name.endsWith("*"))
      return p.getName().startsWith(name.substring(0, name.length() - 1));
    return name.equals(p.getName());
  }

  /**
   * None of its own: a Permissions object then asks each permission's implies.
   */
  public PermissionCollection newPermissionCollection() {
    return null;
  }
}
