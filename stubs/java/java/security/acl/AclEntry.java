/*
 * Stands in for the JDK's removed java.security.acl.AclEntry (loaded from the boot class path, see
 * src/build/jvm.args): one entry of an Acl, naming the principal it applies to.
 */
package java.security.acl;

import java.security.Principal;

public interface AclEntry {

  Principal getPrincipal();
}
