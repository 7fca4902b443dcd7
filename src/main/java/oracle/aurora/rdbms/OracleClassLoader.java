package oracle.aurora.rdbms;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.Hashtable;
import java.util.Vector;

/**
 *
 * <pre>
 * OracleClassLoader looks for classes in the current schema relative to a
 * resolver spec.  OracleClassLoaders are obtained as follows:
 *
 * Resolver resolver = ...;
 * ClassLoader loader = OracleClassLoader.get(resolver, schema, false, false, null);
 * </pre>
 * */

public final class OracleClassLoader extends ClassLoader {
  private static Hashtable loadersByResolverAndSchema = new Hashtable();
  private Resolver resolver;
  private Hashtable referencedClasses;
  private Schema schema;
  /**
   * A String marks "not yet built"; the first getSystemClassLoader call replaces it, with null if
   * building fails.
   */
  private static Object theSystemClassLoader = "foo";

  /**
   * Key of the loader table; equals and hashCode dereference both fields, so neither may be null.
   */
  private static class Pair {
    Resolver resolver;
    Schema schema;

    Pair(Resolver resolver, Schema schema) {
      this.resolver = resolver;
      this.schema = schema;
    }
    public boolean equals(Object rhs) {
      boolean result = false;
      if (rhs instanceof Pair) {
        Pair rhsPair = (Pair) rhs;
        result = (resolver.equals (rhsPair.resolver) &&
                  schema.equals (rhsPair.schema));
      }
      return result;
    }
    public int hashCode() {
      return resolver.hashCode() + schema.hashCode();
    }
    public String toString() {
      return "Pair(" + resolver + ", " + schema + ")";
    }
  }

  /** The parent, kept here: getParent() checks the caller's permission, which stored classes lack. */
  private static final ClassLoader platformLoader = ClassLoader.getPlatformClassLoader();

  private OracleClassLoader(Pair pair, boolean empty) {
    // The platform's classes come from the parent (see loadClass); all others from the schemas.
    super(platformLoader);
    resolver = pair.resolver;
    schema = pair.schema;
    // Empty loaders keep no reference table, so assignClassLoader never reuses them and get
    // matches them by emptiness.
    referencedClasses = empty ? null : new Hashtable();
    Vector bucket = (Vector)(loadersByResolverAndSchema.get (pair));
    if (bucket == null) {
      bucket = new Vector();
      loadersByResolverAndSchema.put (pair, bucket);
    }
    // Every new loader registers itself under its pair; nothing in this class removes it from the
    // table.
    bucket.addElement (this);
  }

  static ClassLoader assignClassLoader (Class c) {
    return assignClassLoader (c, null, false);
  }

  /**
   * Reuses a loader for the resolver and schema whose bindings agree with the class and all its
   * references, else makes a new one.
   */
  private static ClassLoader assignClassLoader (Class c, Resolver useres, boolean fresh) {
    OracleClassLoader result  = null;
    ClassHandle handle        = ClassHandle.lookup (c);
    Schema      schema        = handle.schema ();
    Resolver    res           = useres;
    ClassHandle refs []       = null;

    try {
      if (res == null) {
        res = handle.resolver();
      }
      refs = handle.referencedClassHandles();
    } catch (ObjectTypeChangedException e) {
      e.printStackTrace();
      // the class's object is gone or of another type: no loader is assigned
      return null;
    }

    int refs_length = refs.length;
    Pair pair = new Pair(res, schema);
    Vector bucket = (Vector)(loadersByResolverAndSchema.get (pair));
    if (bucket != null && !fresh) {
      int bucket_size = bucket.size();
      candidates:
      for (int i=0; i<bucket_size; i++) {
        OracleClassLoader candidate = (OracleClassLoader)(bucket.elementAt(i));
        if (candidate.referencedClasses != null) {
          // a candidate fits if neither the class nor any of its references
          // is already bound to a different handle in it
          ClassHandle h = handle;
          int j = 0;
          // Checks the class, then refs[0], refs[1] and so on; h becomes null only when every name
          // passed, which selects the candidate.
          for (;;) {
            String name = h.name();
            ClassHandle already = ClassHandle.lookup (candidate.findLoadedClass (name.replace('/', '.')));
            if (already == null || already == h) {
              already = (ClassHandle)(candidate.referencedClasses.get (name));
              if (already == null || already == h) {
                if (j < refs_length)
                  h = refs[j++];
                else
                  h = null;
                if (h != null)
                  continue;
              }
            }
            if (h == null) {
              result = candidate;
              break candidates;
            }
            break;
          }
        }
      }
    }
    if (result == null) {
      result = mk (pair);
    }
    // Recorded after selection so later assignments to this loader see these names as already
    // bound.
    result.referencedClasses.put (handle.name(), handle);
    for (int i=0; i<refs_length; i++) {
      ClassHandle h = refs[i];
      result.referencedClasses.put (h.name(), h);
    }
    return result;
  }

  public static  native ClassLoader assignedLoader (Class c);

  /**
   * <pre>
   * Looks the class up in the referenced classes or through the resolver,
   * checks the execute privilege for the loader's schema and loads it.
   * </pre>
   * */

  protected Class findClass (String name) throws ClassNotFoundException {

    // Class names are kept in slash form, e.g. java.lang.String becomes java/lang/String.
    String normalized_name = name.replace('.', '/');
    ClassHandle ref = findClassHandle (normalized_name);
    try {
      if (ref != null) {
        // Loaders for Schema.noSchema skip the execute-privilege check.
        if (schema != Schema.noSchema && !ref.hasExecutePrivilege (schema)) {
          String msg = name + " has not granted execute privilege to " + schema;
          throw new ClassNotFoundException (msg);
        }
        Class result = ref.loadClass();
        if (result == null)
          throw new ClassNotFoundException (name + " (no associated class)");
        else {
          noteLoadedClass (result);
          return result;
        }
      }
    } catch (ObjectTypeChangedException e) {
      throw new ClassNotFoundException (name + " (type changed)");
    }
    throw new ClassNotFoundException (name);
  }
  protected ClassHandle findClassHandle(String name) {
    // Names recorded by assignClassLoader take precedence over a resolver lookup; an empty loader
    // has none.
    ClassHandle ref = referencedClasses == null ? null : (ClassHandle)referencedClasses.get (name);
    if (ref == null) {
      ref = Handle.lookupClass (name, resolver, false);
    }
    return ref;
  }

  protected URL findResource(String name) {
    URL url = null;
    ResourceHandle res = Handle.lookupResource (name, resolver);
    if (res != null) {
      Schema schema = res.schema();
      // For example, resource x.properties found in schema S maps to
      // /resource/schema/S/x.properties; a MalformedURLException yields null.
      String file = "/resource/schema/" + schema.name() + "/" + name;
      try {
        url = new URL ("jserver",null,file);
      } catch (MalformedURLException e) { }
    }
    return url;
  }

  /**
   * Without a class, an existing loader for the pair with matching emptiness is reused unless
   * fresh is set; with a class, a loader is assigned only when none is yet, otherwise null is
   * returned.
   */
  public static OracleClassLoader get(Resolver res, Schema schema, boolean fresh, boolean empty, Class c) {
    ClassLoader result = null;
    if (c == null) {
      if (schema == null)
        schema = Schema.noSchema;
      Pair    pair =  new Pair (res, schema);
      if (!fresh) {
        Vector bucket = (Vector)(loadersByResolverAndSchema.get (pair));
        if (bucket != null) {
          int bucket_size = bucket.size();
          for (int i=0; i<bucket_size; i++) {
            OracleClassLoader candidate = (OracleClassLoader)(bucket.elementAt(i));
            if ((candidate.referencedClasses == null) == empty) {
              result = candidate;
              break;
            }
          }
        }
      }
      if (result == null) {
        result = mk (pair, empty);
      }
    } else if (assignedLoader (c) == null) {
      result = assignClassLoader (c, res, fresh);
    }
    return (OracleClassLoader)result;
  }

  public static ClassLoader getSystemClassLoader() {
    if (theSystemClassLoader instanceof String) {
      theSystemClassLoader = null;
      try {
        Pair pair =  new Pair(new Resolver("((* PUBLIC)(* SYS))"), Schema.systemSchema);
        theSystemClassLoader = mk(pair);
      } catch (SchemaNotFoundException e) {
        e.printStackTrace();
      } catch (InvalidResolverPatternException e) {
        e.printStackTrace();
      }
    }
    return ((ClassLoader)theSystemClassLoader);
  }

  protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
    // Lookup uses the slash form, matching the names findClass works with; the JVM knows loaded
    // classes by their dotted binary names.
    String normalized_name = name.replace('.', '/');
    String binary_name = name.replace('/', '.');
    Class c = findLoadedClass (binary_name);
    if (c == null) {
      try {
        c = platformLoader.loadClass (binary_name);
      } catch (ClassNotFoundException e) {
        c = findClass (normalized_name);
      }
    }
    if (resolve) {
      resolveClass (c);
    }
    return c;
  }

  /**
   * Defines a class of the store in this loader: the VM's part of ClassHandle.loadClass, once
   * assignClassLoader has chosen this loader for it.
   */
  Class defineStoredClass(String name, byte[] bytes, ProtectionDomain domain) {
    return defineClass (name.replace('/', '.'), bytes, 0, bytes.length, domain);
  }

  private static OracleClassLoader mk(final Pair pair) {
    return mk (pair, false);
  }

  private static OracleClassLoader mk(final Pair pair, final boolean empty) {
    PrivilegedAction a =
      new PrivilegedAction() {
            public Object run() {
              return new OracleClassLoader (pair, empty);
            }
          };
    // Runs privileged so the ClassLoader constructor's permission check is made against this
    // class's protection domain, not the caller's.
    return (OracleClassLoader)AccessController.doPrivileged (a);
  }

  /**
   * <pre>
   * Records a class loaded by this loader.
   * </pre>
   * */

  protected final native void noteLoadedClass(Class c);

}
