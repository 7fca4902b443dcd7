/*
 * Stands in for the JDK's removed java.security.acl.Acl (loaded from the boot class path, see
 * src/build/jvm.args): an access control list, owned by principals, made of entries.
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Acl {

  /** True if owner is one of this list's owners. */
  boolean isOwner(Principal owner);

  /** The list's entries, each an AclEntry. */
  Enumeration<AclEntry> entries();
}
