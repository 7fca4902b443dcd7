package oracle.aurora.mts;

import com.sun.server.realm.User;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.CannotProceedException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.StringRefAddr;
import javax.naming.spi.InitialContextFactory;

import oracle.aurora.mts.session.SESSION_INIT;
import oracle.aurora.mts.session.SessionIdentifier;
import oracle.aurora.namespace.PublishedObject;
import oracle.aurora.namespace.SessionBasedContext;
import oracle.aurora.namespace.SessionBasedReference;
import oracle.aurora.namespace.SessionBasedReferenceFactory;
import oracle.aurora.namespace.SessionInitialContext;
import oracle.aurora.rdbms.DbmsRealm;

/**
 * The session's namespace for the tests while the one kept in tables is not in the build: paths
 * bound in memory, owned by the session user; a bound SessionBasedReference is made into its
 * published object at its first lookup, a path through a bound object stops there (CannotProceedException).
 * Installed only when no namespace hook is set. Tests publish through SessionInitialContext and
 * its reference factory alone, as they would in the tables.
 */
public class MemoryNamespace implements SESSION_INIT, InitialContextFactory, SessionBasedReferenceFactory {
    private static final String KEY = "oracle.aurora.namespace.INIT";
    private static final Object CONTEXT = new Object();
    private static final Map<String, Object> bound = new ConcurrentHashMap<>(Map.of("", CONTEXT));
    /** The published objects made, one a path, as the session keeps them. */
    private static final Map<String, Object> made = new ConcurrentHashMap<>();

    static void installUnlessSet() {
        if (System.getProperty(KEY) == null)
            System.setProperty(KEY, MemoryNamespace.class.getName());
    }

    public void initializeSession() {
        SessionInitialContext.setInitialContextFactory(this);
        SessionInitialContext.setReferenceFactory(this);
    }

    public Context getInitialContext(Hashtable env) {
        return context("");
    }

    public SessionBasedReference create(String className, Vector addresses, String factory, String location,
                                        boolean isContext) {
        return new Ref(className, addresses);
    }

    /** A reference made by the session's reference factory: pairs type, value, ... */
    public static SessionBasedReference reference(String className, String... pairs) throws Exception {
        Vector v = new Vector();
        for (int i = 0; i < pairs.length; i += 2)
            v.add(new StringRefAddr(pairs[i], pairs[i + 1]));
        return SessionInitialContext.getReferenceFactory().create(className, v, null, null, false);
    }

    private static String path(String base, Object name) {
        String p = base;
        for (String c : name.toString().split("/"))
            if (!c.isEmpty())
                p = p + "/" + c;
        return p;
    }

    private static SessionBasedContext context(String at) {
        return (SessionBasedContext) Proxy.newProxyInstance(MemoryNamespace.class.getClassLoader(),
            new Class[] { SessionBasedContext.class }, (proxy, m, args) -> {
                switch (m.getName()) {
                case "lookup": case "lookupLink": return lookup(at, args[0]);
                case "bind": case "rebind": made.remove(path(at, args[0])); bound.put(path(at, args[0]), args[1]); return null;
                case "createSubcontext": bound.put(path(at, args[0]), CONTEXT); return context(path(at, args[0]));
                case "composeName": return path(path("", args[1]), args[0]);
                case "getOwner": return DbmsRealm.SINGLETON.currentUser();
                case "parse": return SessionBasedContext.PARSER.parse((String) args[0]);
                case "getNameParser": return SessionBasedContext.PARSER;
                case "getEnvironment": return new Hashtable();
                case "close": return null;
                case "toString": return "memory:" + at;
                case "hashCode": return at.hashCode();
                case "equals": return proxy == args[0];
                default: throw new OperationNotSupportedException(m.getName());
                }
            });
    }

    private static Object lookup(String at, Object name) throws Exception {
        String p = at;
        String[] parts = path("", name).split("/");
        for (int i = 1; i < parts.length; i++) {
            p = p + "/" + parts[i];
            Object o = bound.get(p);
            if (o == null)
                throw new NameNotFoundException(p);
            if (o != CONTEXT && i < parts.length - 1) {
                CannotProceedException e = new CannotProceedException();
                e.setResolvedObj(published(o, p));
                e.setResolvedName(new CompositeName(p));
                e.setRemainingName(new CompositeName(String.join("/", java.util.Arrays.copyOfRange(parts, i + 1, parts.length))));
                throw e;
            }
        }
        Object o = bound.get(p);
        return o == CONTEXT ? context(p) : published(o, p);
    }

    private static Object published(Object o, String p) throws Exception {
        if (!(o instanceof SessionBasedReference))
            return o;
        if (made.containsKey(p))
            return made.get(p);
        SessionBasedReference ref = (SessionBasedReference) o;
        Object made = Class.forName(ref.getClassName()).getDeclaredConstructor().newInstance();
        ((PublishedObject) made).initializePublishedObject(ref, context(""), SessionBasedContext.PARSER.parse(p), null);
        MemoryNamespace.made.put(p, made);
        return made;
    }

    static final class Ref extends SessionBasedReference {
        Ref(String className, Vector addresses) {
            this.className = className;
            addrs = addresses;
        }
        public User getOwner() { return DbmsRealm.SINGLETON.currentUser(); }
        public void setOwner(User owner) {}
        public User[] getReadRights() { return new User[0]; }
        public void setReadRights(User[] rights) {}
        public User[] getWriteRights() { return new User[0]; }
        public void setWriteRights(User[] rights) {}
        public User[] getExecuteRights() { return new User[0]; }
        public void setExecuteRights(User[] rights) {}
        public Date getCreationTS() { return null; }
        public Date getLastModified() { return null; }
        public boolean check_owner() { return true; }
        public boolean check_read_rights() { return true; }
        public boolean check_write_rights() { return true; }
        public boolean check_execute_rights() { return true; }
        public void update() {}
        public SessionIdentifier sessionID() { return null; }
    }
}
