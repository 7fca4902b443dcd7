/*
 * Stands in for the JDK's removed java.security.acl.Group (loaded from the boot class path, see
 * src/build/jvm.args): a principal standing for a set of principals.
 */
package java.security.acl;

import java.security.Principal;

public interface Group extends Principal {

  /** True if member belongs to this group. */
  boolean isMember(Principal member);
}
