package oracle.aurora.util;

/**
 * Class lookup by name with the session's default class loader.
 */
public class ClassForName {

  /**
   * Loads and initializes the named class through the current thread's context
   * class loader, or the loader of this class when the thread has none. A null
   * name is refused with ClassNotFoundException: the start hooks pass the value
   * of a system property that may be missing.
   */
  public static Class lookupClass_default(String name) throws ClassNotFoundException {
    if (name == null)
      throw new ClassNotFoundException("no class name given");
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null)
      loader = ClassForName.class.getClassLoader();
    return Class.forName(name, true, loader);
  }

  /**
   * The class name without its package: "a.b.C" gives "C", "class" gives "class".
   */
  public static String classNameOf(String name) {
    return name.substring(name.lastIndexOf('.') + 1);
  }

  /**
   * True when this VM runs in the database server: its environment, the system
   * property oracle.aurora.vm.environment.name, is "rdbms".
   */
  public static boolean inServer() {
    return "rdbms".equals(System.getProperty("oracle.aurora.vm.environment.name"));
  }
}
