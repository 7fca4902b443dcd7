/*
 * Stands in for the kernel behind ClassHandle's native lookup: a class this VM loaded from its own
 * class path stands for a class the database preloaded, owned by SYS (owner number 0).
 */
package oracle.aurora.rdbms;

public final class ClassHandleNatives {
  static boolean lookup_(Class c, HandleHolder h) {
    if (c.getClassLoader() != ClassLoader.getSystemClassLoader() && c.getClassLoader() != null)
      return false;
    h.ownerNumber = 0;
    h.name = c.getName().replace('.', '/');
    return true;
  }
}
