/*
 * Stands in for the database kernel and VM behind the native methods of ClassHandle (bound by the
 * agent, standin.agent.NativeBinder): stores class files in the kernel stand-in's store
 * (standin.kernel.Store) and loads them. As the VM does, loading a stored class asks
 * EnvironmentSpecific.assignClassLoader for its loader; the JVM cannot make a class before its
 * loader, so the class asked about is a marker class that answers (in lookup_) as the object
 * being loaded. The loader, an OracleClassLoader, then defines the class from the stored class
 * file as Verifier.untransform gives back the class's VM image (Store.untransformed), in the
 * protection domain of its schema (SchemaProtectionDomain.getProtectionDomain), once the
 * security manager's checkClassDefinition lets the effective user define it. Classes of
 * the JVM's class path answer as SYS's.
 */
package oracle.aurora.rdbms;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import oracle.aurora.rdbms.security.SchemaProtectionDomain;
import oracle.aurora.vm.EnvironmentSpecific;
import standin.kernel.CharSets;
import standin.kernel.Session;
import standin.kernel.Store;
import standin.kernel.Store.Entry;

class ClassHandleNatives {
    /** Stands for a class the VM is making, before it has a loader. */
    private static final class Unassigned {
    }

    private static final Map<Long, Class> loaded = new HashMap<>();
    private static final Map<Class, Long> entries = new HashMap<>();
    private static final Map<Class, ClassLoader> loaders = new HashMap<>();
    private static Entry pending;

    static synchronized Class loaded(long index) {
        return loaded.get(index);
    }

    static synchronized ClassLoader loaderOf(Class c) {
        return loaders.get(c);
    }

    static synchronized void noteLoader(Class c, ClassLoader loader) {
        if (entries.containsKey(c)) {
            loaders.putIfAbsent(c, loader);
        }
    }

    /** Stores a class file under the name it defines; with useExisting, an identical stored class is kept. */
    static void create(byte[] classBytes, int wantSchema, String[] wantPattern, int[] wantOwner, boolean wantVerify,
                       boolean useExisting, HandleHolder h, String stamp)
        throws NameInUseException, WouldReplaceException, ModifyPermissionException {
        Entry old = Store.find(Store.className(classBytes), wantSchema, Store.CLASS);
        if (useExisting && old != null && Arrays.equals(Store.content(old.index), classBytes)) {
            HandleNatives.fill(h, old);
            return;
        }
        // The store asks the compiler whether the class may be stored; verification (wantVerify)
        // is the resolution's part.
        long index = Store.create(wantSchema, Store.className(classBytes), Store.CLASS, classBytes,
                                  Store.resolverText(wantPattern, wantOwner), 0, 0, null, 0, true, stamp);
        HandleNatives.fill(h, Store.entry(index));
    }

    /**
     * The class of a stored class object, defined now unless onlyIfAlreadyLoaded. Null if it does
     * not resolve, or if the effective user may not execute it (unless a loader asks, which checks
     * its own schema's privilege).
     */
    static Class loadClass(ClassHandle h, boolean onlyIfAlreadyLoaded, String stamp, boolean done)
        throws ObjectTypeChangedException, ClassNotFoundException {
        Entry e = HandleNatives.entry(h, stamp);
        if (e.platform()) {
            return Class.forName(e.name.replace('/', '.'), false, ClassLoader.getSystemClassLoader());
        }
        synchronized (ClassHandleNatives.class) {
            Class c = loaded.get(e.index);
            // As the kernel does, a class not yet VALID is resolved when it is first loaded.
            if (c != null || onlyIfAlreadyLoaded
                || (e.status != Store.VALID && Store.resolve(e) != Store.VALID)
                || (!askedByLoader() && !Store.hasExecute(e, Session.current().currentUser(), null))) {
                return c;
            }
            if (System.getSecurityManager() instanceof SecurityManagerImpl) {
                ((SecurityManagerImpl) System.getSecurityManager()).checkClassDefinition(e.name);
            }
            Entry saved = pending;
            ClassLoader loader;
            ProtectionDomain domain;
            try {
                pending = e;
                // The VM's upcalls, which no Java permission check sees.
                Object[] upcalls = AccessController.doPrivileged((PrivilegedExceptionAction<Object[]>) () -> {
                    Method assign = EnvironmentSpecific.class.getDeclaredMethod("assignClassLoader", Class.class);
                    assign.setAccessible(true);
                    Method protection = SchemaProtectionDomain.class.getDeclaredMethod("getProtectionDomain", Schema.class);
                    protection.setAccessible(true);
                    return new Object[] { assign.invoke(null, Unassigned.class),
                                          protection.invoke(null, Schema.lookup(e.owner)) };
                });
                loader = (ClassLoader) upcalls[0];
                domain = (ProtectionDomain) upcalls[1];
            } catch (PrivilegedActionException x) {
                throw new IllegalStateException(stamp + ": " + x.getCause(), x.getCause());
            } finally {
                pending = saved;
            }
            if (!(loader instanceof OracleClassLoader)) {
                throw new IllegalStateException(stamp + ": no OracleClassLoader assigned (" + loader
                                                + "); is oracle.aurora.vm.environment.name rdbms?");
            }
            byte[] bytes;
            try {
                bytes = Store.untransformed(e);
            } catch (java.io.IOException x) {
                throw new ClassNotFoundException(stamp + ": " + x.getMessage(), x);
            }
            c = ((OracleClassLoader) loader).defineStoredClass(e.name, bytes, domain);
            loaded.put(e.index, c);
            entries.put(c, e.index);
            loaders.put(c, loader);
            return c;
        }
    }

    private static boolean askedByLoader() {
        String caller = StackWalker.getInstance().walk(s -> s.map(StackWalker.StackFrame::getClassName)
            .filter(n -> !n.equals(ClassHandleNatives.class.getName()) && !n.equals(ClassHandle.class.getName()))
            .findFirst().orElse(""));
        return caller.equals(OracleClassLoader.class.getName());
    }

    /** Fills h with the object of a class: the stored one it was defined from, else a SYS class. */
    static synchronized boolean lookup_(Class c, HandleHolder h) {
        Entry e;
        if (c == Unassigned.class && pending != null) {
            e = pending;
        } else if (entries.containsKey(c)) {
            e = Store.entry(entries.get(c));
        } else {
            e = Store.platformClass(c.getName().replace('.', '/'));
        }
        if (e == null) {
            return false;
        }
        HandleNatives.fill(h, e);
        return true;
    }

    private static byte[] ncomp(ClassHandle h, String column) {
        String value = Store.ncomp(h.index, column);
        return value == null ? null : CharSets.encode(value, -1);
    }

    private static boolean setNcomp(ClassHandle h, String column, byte[] bs) {
        return Store.setNcomp(h.index, column, bs == null ? null : CharSets.decode(bs, -1));
    }

    static byte[] getNcompDllName(ClassHandle h) {
        return ncomp(h, "NCOMP_DLL");
    }

    static byte[] getNcompFunctionName(ClassHandle h) {
        return ncomp(h, "NCOMP_FUNCTION");
    }

    static byte[] getNcompLibName(ClassHandle h) {
        return ncomp(h, "NCOMP_LIB");
    }

    static byte[] getNcompSourceName(ClassHandle h) {
        return ncomp(h, "NCOMP_SOURCE");
    }

    static boolean setNcompFunctionName(ClassHandle h, byte[] bs) {
        return setNcomp(h, "NCOMP_FUNCTION", bs);
    }

    static boolean setNcompLibName(ClassHandle h, byte[] bs) {
        return setNcomp(h, "NCOMP_LIB", bs);
    }

    static boolean setNcompSourceName(ClassHandle h, byte[] bs) {
        return setNcomp(h, "NCOMP_SOURCE", bs);
    }

    private static boolean flag(ClassHandle h, int flag) {
        Entry e = Store.entry(h.index);
        return e != null && (e.flags & flag) != 0;
    }

    private static boolean setFlag(ClassHandle h, int flag, boolean on) {
        Entry e = Store.entry(h.index);
        if (e == null) {
            return false;
        }
        Store.setFlags(e.index, on ? e.flags | flag : e.flags & ~flag);
        return true;
    }

    static boolean getNcompIsAllowed(ClassHandle h) {
        return flag(h, Handle.ALLOW_NCOMP);
    }

    static boolean getNcompIsEnabled(ClassHandle h) {
        return flag(h, Handle.ENABLE_NCOMP);
    }

    static boolean setNcompIsAllowed(ClassHandle h, boolean allowed) {
        return setFlag(h, Handle.ALLOW_NCOMP, allowed);
    }

    static boolean setNcompIsEnabled(ClassHandle h, boolean enabled) {
        return setFlag(h, Handle.ENABLE_NCOMP, enabled);
    }
}
