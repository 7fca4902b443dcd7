package oracle.aurora.security;

import java.security.BasicPermission;

/**
 * A privilege of the VM, named hierarchically: for example "Debug", "Verifier",
 * "HotLoader" or "LoadClassInPackage.java.lang".
 */
public final class JServerPermission extends BasicPermission {

  public JServerPermission(String name) {
    super(name);
  }

  /**
   * Throws SecurityException unless the installed security manager grants the
   * named privilege. Without a security manager everything is granted.
   */
  public static void check(String name) {
    SecurityManager security = System.getSecurityManager();
    if (security != null)
      security.checkPermission(new JServerPermission(name));
  }
}
