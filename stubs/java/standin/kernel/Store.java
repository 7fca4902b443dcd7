/*
 * Stands in for the database kernel's schema objects: Java sources, classes, resources, synonyms
 * and shared data, kept in SYS.KERNEL$OBJECT with their references, execute grants and
 * derived-from links (stubs/db/kernel.sql), so that every session finds what one stored. Like the
 * kernel's DDL, each change is committed at once, over a connection of the kernel's own. Names
 * are kept as the Java name and the short name that stands for it (Names). The classes on the
 * JVM's class path (the platform's and the project's own) answer as SYS's classes, and PUBLIC
 * holds a synonym for each of them. Resolving a class checks each name its class file refers to
 * against its resolver (the names come from the project's class-file reader, util.classfile).
 * As the kernel does, it calls back into the compiler (oracle.aurora.rdbms.Compiler): storing a
 * source reads the names of the classes it declares, storing a class or resource asks the
 * compiler first, dropping tells it, resolving a source compiles it (the classes the compile
 * stores are derived from the source), resolving a class verifies it while the session's verifier
 * is on and keeps the image the bytecode optimizer rewrote as the class's VM image. The errors and
 * warnings of the last creation, compile or resolution of an object are kept with it.
 */
package standin.kernel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oracle.OracleRaw;
import oracle.OracleString;
import oracle.aurora.classverifier.Verifier;
import oracle.aurora.rdbms.Compiler;
import oracle.aurora.rdbms.CompilerNatives;
import oracle.aurora.rdbms.InvalidResolverPatternException;
import oracle.aurora.rdbms.ModifyPermissionException;
import oracle.aurora.rdbms.NameInUseException;
import oracle.aurora.rdbms.Resolver;
import oracle.aurora.rdbms.ResolverWalker;
import oracle.aurora.rdbms.Schema;
import oracle.aurora.rdbms.SchemaNotFoundException;
import oracle.aurora.rdbms.WouldReplaceException;
import oracle.aurora.util.classfile.Dig;
import oracle.aurora.util.classfile.Raw;
import oracle.jdbc.driver.OracleDriver;

public final class Store {
    public static final int SYNONYM = 5, SOURCE = 28, CLASS = 29, RESOURCE = 30, SHARED_DATA = 56;
    public static final int VALID = 1, INVALID = 5, NONEXISTENT = 10;

    /** A stored object; a platform class has a negative index and no row. */
    public static final class Entry {
        public final long index;
        public final int owner;
        public final int type;
        public final String name;
        public final int status;
        public final int flags;
        public final String resolver;
        public final long derivedFrom;
        public final String target;
        public final int targetOwner;

        Entry(long index, int owner, int type, String name, int status, int flags, String resolver,
              long derivedFrom, String target, int targetOwner) {
            this.index = index;
            this.owner = owner;
            this.type = type;
            this.name = name;
            this.status = status;
            this.flags = flags;
            this.resolver = resolver;
            this.derivedFrom = derivedFrom;
            this.target = target;
            this.targetOwner = targetOwner;
        }

        public boolean platform() {
            return index < 0;
        }
    }

    private static final String COLUMNS =
        "OBJN, OWNER, KIND, NAME, STATUS, FLAGS, RESOLVER, DERIVED_FROM, TARGET, TARGET_OWNER";
    private static final Map<String, Long> platformIndex = new HashMap<>();
    private static final Map<Long, String> platformName = new HashMap<>();
    private static Connection connection;
    /** The source being compiled: what the compile stores is derived from it. */
    private static long compiling;

    private Store() {
    }

    private static synchronized Connection connection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = new OracleDriver().connect("jdbc:oracle:thin:", new Properties());
            connection.setAutoCommit(true);
        }
        return connection;
    }

    private static List<Entry> entries(String where, Object... values) {
        List<Entry> result = new ArrayList<>();
        try (PreparedStatement s = connection().prepareStatement(
                 "select " + COLUMNS + " from SYS.KERNEL$OBJECT where " + where + " order by OBJN")) {
            for (int i = 0; i < values.length; i++) {
                s.setObject(i + 1, values[i]);
            }
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    result.add(new Entry(r.getLong(1), r.getInt(2), r.getInt(3), r.getString(4), r.getInt(5),
                                         r.getInt(6), r.getString(7), r.getLong(8), r.getString(9), r.getInt(10)));
                }
            }
        } catch (SQLException e) {
            throw Dictionary.failure(e);
        }
        return result;
    }

    private static int update(String sql, Object... values) {
        try (PreparedStatement s = connection().prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                s.setObject(i + 1, values[i]);
            }
            return s.executeUpdate();
        } catch (SQLException e) {
            throw Dictionary.failure(e);
        }
    }

    /** The object of that index, or null if there is none (any more). */
    public static synchronized Entry entry(long index) {
        if (index < 0) {
            String name = platformName.get(index);
            return name == null ? null : new Entry(index, Session.SYS, CLASS, name, VALID, 0, null, 0, null, 0);
        }
        List<Entry> found = entries("OBJN = ?", index);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The object of that type, owner and (Java or short) name stored in the table, or null. */
    public static Entry find(String name, int owner, int type) {
        List<Entry> found = entries("OWNER = ? and KIND = ? and SHORT_NAME = ?", owner, type,
                                    Names.shortName(name, false));
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The object a name stands for in a schema: the stored one; else, for a class of SYS or
     * PUBLIC, a class of the JVM's class path (a SYS class); else the target of a synonym of that
     * name in the schema. Null if none.
     */
    public static Entry lookup(String name, int owner, int type) {
        for (int depth = 0; depth < 8 && name != null; depth++) {
            Entry e = find(name, owner, type);
            if (e != null) {
                return e;
            }
            if (type == CLASS && (owner == Session.SYS || owner == Session.PUBLIC)
                && ClassLoader.getSystemClassLoader().getResource(name + ".class") != null) {
                return platformClass(name);
            }
            Entry synonym = type == SYNONYM ? null : find(name, owner, SYNONYM);
            if (synonym == null) {
                return null;
            }
            name = synonym.target;
            owner = synonym.targetOwner;
        }
        return null;
    }

    /** The SYS class of a class of the JVM's class path (slash name). */
    public static synchronized Entry platformClass(String name) {
        Long index = platformIndex.get(name);
        if (index == null) {
            index = -1L - platformIndex.size();
            platformIndex.put(name, index);
            platformName.put(index, name);
        }
        return entry(index);
    }

    /** The stored bytes of an object (a platform class's class file), or null. */
    public static byte[] content(long index) {
        if (index < 0) {
            String name = platformName.get(index);
            try (InputStream in = ClassLoader.getSystemClassLoader().getResourceAsStream(name + ".class")) {
                return in == null ? null : in.readAllBytes();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        try (PreparedStatement s = connection().prepareStatement(
                 "select CONTENT from SYS.KERNEL$OBJECT where OBJN = ?")) {
            s.setLong(1, index);
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? r.getBytes(1) : null;
            }
        } catch (SQLException e) {
            throw Dictionary.failure(e);
        }
    }

    /** The class file as the VM keeps it: the image resolution rewrote, else the stored bytes. */
    public static byte[] image(long index) {
        byte[] image = index < 0 ? null : vmImage(index);
        return image == null ? content(index) : image;
    }

    private static byte[] vmImage(long index) {
        try (PreparedStatement s = connection().prepareStatement(
                 "select VM_IMAGE from SYS.KERNEL$OBJECT where OBJN = ?")) {
            s.setLong(1, index);
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? r.getBytes(1) : null;
            }
        } catch (SQLException e) {
            throw Dictionary.failure(e);
        }
    }

    /** The class file that the JVM defines and the compiler reads: the VM image as Verifier.untransform gives it back. */
    public static byte[] untransformed(Entry e) throws IOException {
        byte[] image = e.platform() ? null : vmImage(e.index);
        if (image == null) {
            return content(e.index);
        }
        try (InputStream in = Verifier.untransform(e.name.replace('/', '.'), new ByteArrayInputStream(image), null)) {
            return in.readAllBytes();
        }
    }

    /** Whether the effective user may create, change and drop the objects of owner: its own, or with JAVASYSPRIV. */
    public static boolean mayModify(int owner) {
        Session session = Session.current();
        return session.currentUser() == owner || session.isRoleEnabled(Dictionary.byName("JAVASYSPRIV").number);
    }

    private static void checkModify(int owner, String who) throws ModifyPermissionException {
        if (!mayModify(owner)) {
            throw new ModifyPermissionException(who + ": no privilege to change objects of " + owner);
        }
    }

    /** Sources and resources have names of their own; classes, synonyms and shared data share theirs. */
    private static int[] namespace(int type) {
        return type == SOURCE || type == RESOURCE ? new int[] {type} : new int[] {CLASS, SYNONYM, SHARED_DATA};
    }

    /**
     * Stores an object, or replaces the stored one of that type, owner and name (keeping its
     * index and grants); gives its index. A new source or class is INVALID until resolved, other
     * objects are VALID. A class's referenced names are read from its class file.
     */
    public static synchronized long create(int owner, String name, int type, byte[] content, String resolver,
                                           long derivedFrom, int flags, String target, int targetOwner,
                                           boolean replace, String who)
        throws NameInUseException, WouldReplaceException, ModifyPermissionException {
        checkModify(owner, who);
        if (type == SOURCE || type == CLASS) {
            // A source's .java or .sqlj ending is its file's extension, not a name part.
            int end = type == SOURCE && name.matches(".*\\.(java|sqlj)") ? name.length() - 5 : name.length();
            name = name.substring(0, end).replace('.', '/') + name.substring(end);
        }
        List<String> references = type == CLASS ? referencedNames(content) : List.of();
        if ((type == CLASS || type == RESOURCE) && derivedFrom == 0) {
            derivedFrom = compiling;
        }
        Entry old = null;
        for (int t : namespace(type)) {
            Entry e = find(name, owner, t);
            if (e != null && t != type) {
                throw new NameInUseException(who + ": " + name + " is in use by an object of type " + t);
            }
            old = t == type ? e : old;
        }
        if (old != null && !replace) {
            throw new WouldReplaceException(who + ": " + name + " exists");
        }
        List<String[]> notes = new ArrayList<>();
        List<String> declared = new ArrayList<>();
        if (type == CLASS && !Compiler.createClassfile(new OracleString(name), owner, new OracleRaw(content))) {
            throw new ModifyPermissionException(who + ": " + Compiler.getNextError());
        } else if (type == RESOURCE) {
            boolean ok = Compiler.createResource(new OracleString(name), owner, 0, new OracleRaw(content));
            errors(ok, notes);
            content = Compiler.getResource().getOracleBytes();
        } else if (type == SOURCE) {
            boolean ok = Compiler.createSource(new OracleString(name), owner, Compiler.UTF8, new OracleRaw(content));
            for (int i = Compiler.getParseCount(); i > 0; i--) {
                OracleRaw n = Compiler.getNextName();
                declared.add(new String(n.getOracleBytes(), java.nio.charset.StandardCharsets.UTF_8));
            }
            errors(ok, notes);
        }
        int status = type == SOURCE || type == CLASS ? INVALID : VALID;
        long index;
        if (old != null) {
            index = old.index;
            update("update SYS.KERNEL$OBJECT set CONTENT = ?, STATUS = ?, FLAGS = ?, RESOLVER = ?, DERIVED_FROM = ?,"
                   + " TARGET = ?, TARGET_OWNER = ?, VM_IMAGE = null where OBJN = ?",
                   content, status, flags, resolver, derivedFrom == 0 ? null : derivedFrom, target, targetOwner, index);
            update("delete from SYS.KERNEL$REFERENCE where OBJN = ?", index);
        } else {
            index = nextIndex();
            update("insert into SYS.KERNEL$OBJECT (OBJN, OWNER, KIND, SHORT_NAME, NAME, CONTENT, STATUS, FLAGS, RESOLVER,"
                   + " DERIVED_FROM, TARGET, TARGET_OWNER) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                   index, owner, type, Names.shortName(name, false), name, content, status, flags, resolver,
                   derivedFrom == 0 ? null : derivedFrom, target, targetOwner);
        }
        for (String reference : references) {
            update("insert into SYS.KERNEL$REFERENCE (OBJN, NAME) values (?, ?)", index, reference);
        }
        update("delete from SYS.KERNEL$DECLARED where OBJN = ?", index);
        for (String d : declared) {
            update("insert into SYS.KERNEL$DECLARED (OBJN, NAME) values (?, ?)", index, d);
        }
        note(index, notes);
        return index;
    }

    /** Adds the compiler's error (after an entry point that returned ok) to notes. */
    private static void errors(boolean ok, List<String[]> notes) {
        for (OracleString s; !ok && (s = Compiler.getNextError()) != null; ) {
            notes.add(new String[] {"ERROR", s.toString()});
        }
    }

    /** Keeps notes (attribute and text) as the errors and warnings of an object. */
    private static void note(long index, List<String[]> notes) {
        update("delete from SYS.KERNEL$ERROR where OBJN = ?", index);
        for (int i = 0; i < notes.size(); i++) {
            update("insert into SYS.KERNEL$ERROR (OBJN, SEQ, ATTRIBUTE, TEXT) values (?, ?, ?, ?)", index, i + 1,
                   notes.get(i)[0], notes.get(i)[1].strip());
        }
    }

    /** The errors and warnings of an object's last creation, compile or resolution, as ATTRIBUTE: TEXT. */
    public static List<String> errors(long index) {
        List<String> result = new ArrayList<>();
        try (PreparedStatement s = connection().prepareStatement(
                 "select ATTRIBUTE, TEXT from SYS.KERNEL$ERROR where OBJN = ? order by SEQ")) {
            s.setLong(1, index);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    result.add(r.getString(1) + ": " + r.getString(2));
                }
            }
        } catch (SQLException e) {
            throw Dictionary.failure(e);
        }
        return result;
    }

    private static long nextIndex() {
        try (PreparedStatement s = connection().prepareStatement("select SYS.KERNEL$OBJECT_SEQ.nextval from dual");
             ResultSet r = s.executeQuery()) {
            r.next();
            return r.getLong(1);
        } catch (SQLException e) {
            throw Dictionary.failure(e);
        }
    }

    /** The slash name a class file defines. */
    public static String className(byte[] classFile) {
        return dig(classFile).getClazz().getSlashName();
    }

    private static Dig dig(byte[] classFile) {
        try {
            return new Dig(new Raw.Class(new ByteArrayInputStream(classFile)));
        } catch (Exception e) {
            throw (ClassFormatError) new ClassFormatError("not a class file the kernel reads: " + e).initCause(e);
        }
    }

    /** The names of the classes a class file refers to (array types by their element class), but its own. */
    private static List<String> referencedNames(byte[] classFile) {
        Dig.ConstantPool pool = dig(classFile).getClazz().getConstants();
        Set<String> names = new java.util.LinkedHashSet<>();
        for (int i = 1; i < pool.size(); i++) {
            String name = pool.getClass(i);
            if (name != null && name.startsWith("[")) {
                int start = name.lastIndexOf('[') + 1;
                name = name.charAt(start) == 'L' ? name.substring(start + 1, name.length() - 1) : null;
            }
            if (name != null) {
                names.add(name);
            }
        }
        names.remove(className(classFile));
        return new ArrayList<>(names);
    }

    /** The names a class refers to, as read from its class file. */
    public static List<String> references(long index) {
        List<String> names = new ArrayList<>();
        if (index < 0) {
            return referencedNames(content(index));
        }
        try (PreparedStatement s = connection().prepareStatement(
                 "select NAME from SYS.KERNEL$REFERENCE where OBJN = ?")) {
            s.setLong(1, index);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    names.add(r.getString(1));
                }
            }
        } catch (SQLException e) {
            throw Dictionary.failure(e);
        }
        return names;
    }

    /** The classes (or resources) derived from a source. */
    public static List<Entry> derivees(long source, int type) {
        return entries("DERIVED_FROM = ? and KIND = ?", source, type);
    }

    /** Drops an object with the objects derived from it, its references and its grants. */
    public static synchronized void drop(Entry e, String who) throws ModifyPermissionException {
        checkModify(e.owner, who);
        for (Entry d : entries("DERIVED_FROM = ?", e.index)) {
            drop(d, who);
        }
        OracleString name = new OracleString(e.name);
        if (e.type == SOURCE) {
            Compiler.dropSource(name, e.owner);
        } else if (e.type == CLASS) {
            Compiler.dropClassfile(name, e.owner);
        } else if (e.type == RESOURCE) {
            Compiler.dropResource(name, e.owner);
        } else if (e.type == SHARED_DATA) {
            Compiler.dropSharedData(name, e.owner);
        }
        update("delete from SYS.KERNEL$DECLARED where OBJN = ?", e.index);
        update("delete from SYS.KERNEL$ERROR where OBJN = ?", e.index);
        update("delete from SYS.KERNEL$REFERENCE where OBJN = ?", e.index);
        update("delete from SYS.KERNEL$EXECUTE_GRANT where OBJN = ?", e.index);
        update("delete from SYS.KERNEL$OBJECT where OBJN = ?", e.index);
    }

    public static void setStatus(long index, int status) {
        update("update SYS.KERNEL$OBJECT set STATUS = ? where OBJN = ?", status, index);
    }

    public static void setFlags(long index, int flags) {
        update("update SYS.KERNEL$OBJECT set FLAGS = ? where OBJN = ?", flags, index);
    }

    /** Sets the resolver (text form); a source or class must then be resolved again. */
    public static void setResolver(Entry e, String resolver) {
        update("update SYS.KERNEL$OBJECT set RESOLVER = ?, STATUS = ? where OBJN = ?", resolver,
               e.type == SOURCE || e.type == CLASS ? INVALID : e.status, e.index);
    }

    /** A native-compile name of a class: column NCOMP_DLL, NCOMP_FUNCTION, NCOMP_LIB or NCOMP_SOURCE. */
    public static String ncomp(long index, String column) {
        try (PreparedStatement s = connection().prepareStatement(
                 "select " + column + " from SYS.KERNEL$OBJECT where OBJN = ?")) {
            s.setLong(1, index);
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? r.getString(1) : null;
            }
        } catch (SQLException e) {
            throw Dictionary.failure(e);
        }
    }

    public static boolean setNcomp(long index, String column, String value) {
        return update("update SYS.KERNEL$OBJECT set " + column + " = ? where OBJN = ?", value, index) == 1;
    }

    /**
     * Whether user may execute the object: its owner, or a grantee of it directly, through PUBLIC
     * or through a role it holds (SYS's platform classes are granted to PUBLIC). withGrant[0], if
     * given, tells whether the user may grant it on.
     */
    public static boolean hasExecute(Entry e, int user, boolean[] withGrant) {
        boolean has = e.owner == user || e.platform();
        boolean grant = e.owner == user;
        if (!e.platform()) {
            try (PreparedStatement s = connection().prepareStatement(
                     "select GRANTEE, WITH_GRANT from SYS.KERNEL$EXECUTE_GRANT where OBJN = ?")) {
                s.setLong(1, e.index);
                try (ResultSet r = s.executeQuery()) {
                    while (r.next()) {
                        int grantee = r.getInt(1);
                        if (grantee == user || Session.current().hasRole(user, grantee)) {
                            has = true;
                            grant |= r.getInt(2) != 0;
                        }
                    }
                }
            } catch (SQLException x) {
                throw Dictionary.failure(x);
            }
        }
        if (withGrant != null && withGrant.length > 0) {
            withGrant[0] = grant;
        }
        return has;
    }

    /** Grants (or revokes) execute privilege on an object; the owner or a holder of the grant option may. */
    public static void setExecute(Entry e, int grantee, boolean on, boolean withGrant, String who)
        throws ModifyPermissionException {
        boolean[] grant = new boolean[1];
        if (!mayModify(e.owner) && !(hasExecute(e, Session.current().currentUser(), grant) && grant[0])) {
            throw new ModifyPermissionException(who + ": no privilege to grant execute on " + e.name);
        }
        update("delete from SYS.KERNEL$EXECUTE_GRANT where OBJN = ? and GRANTEE = ?", e.index, grantee);
        if (on) {
            update("insert into SYS.KERNEL$EXECUTE_GRANT (OBJN, GRANTEE, WITH_GRANT) values (?, ?, ?)",
                   e.index, grantee, withGrant ? 1 : 0);
        }
    }

    /** The resolver of an object: its own, else its source's, else ((* OWNER)(* PUBLIC)). */
    public static Resolver resolverOf(Entry e) {
        try {
            if (e.resolver != null) {
                return new Resolver(e.resolver);
            }
            Entry source = e.derivedFrom == 0 ? null : entry(e.derivedFrom);
            if (source != null && source.resolver != null) {
                return new Resolver(source.resolver);
            }
            return new Resolver(new String[] {"*", "*"},
                                new Schema[] {Schema.lookup(e.owner), Schema.lookup(Session.PUBLIC)});
        } catch (SchemaNotFoundException | InvalidResolverPatternException x) {
            throw new IllegalStateException(e.name + ": bad stored resolver " + e.resolver, x);
        }
    }

    /** The text form of a resolver given by its patterns and owner numbers, as ((pattern SCHEMA)...). */
    public static String resolverText(String[] patterns, int[] owners) {
        Schema[] schemas = new Schema[owners.length];
        for (int i = 0; i < owners.length; i++) {
            schemas[i] = Schema.lookup(owners[i]);
        }
        try {
            return new Resolver(patterns, schemas).toString().substring("Resolver".length());
        } catch (SchemaNotFoundException | InvalidResolverPatternException x) {
            throw new IllegalArgumentException(x.getMessage(), x);
        }
    }

    /** The class a name refers to from an object, through the object's resolver; null if none. */
    public static Entry resolveName(String name, Entry from) {
        ResolverWalker walker = new ResolverWalker(resolverOf(from), name);
        for (Schema s; (s = walker.next()) != null; ) {
            Entry e = s.ownerNumber() == -1 ? null : lookup(name, s.ownerNumber(), CLASS);
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    /**
     * Resolves an object and gives its new status. A class is VALID when each name it refers to
     * is a class found through its resolver (or a pattern of the schema "-" accepts it), which
     * its owner may execute and which resolves too; else INVALID. A source is VALID when the
     * classes derived from it are (and there are some); other objects are VALID.
     */
    public static synchronized int resolve(Entry e) {
        return resolve(e, new HashSet<>());
    }

    private static int resolve(Entry e, Set<Long> busy) {
        if (e.platform() || !busy.add(e.index)) {
            return VALID;
        }
        int status = VALID;
        if (e.type == CLASS) {
            for (String name : references(e.index)) {
                if (!resolvesTo(name, e, busy)) {
                    status = INVALID;
                }
            }
            if (verify(e) >= Compiler.VERIFIER_IN_DATABASE) {
                status = INVALID;
            }
        } else if (e.type == SOURCE) {
            compile(e);
            List<Entry> classes = derivees(e.index, CLASS);
            status = classes.isEmpty() ? INVALID : VALID;
            for (Entry c : classes) {
                if (resolve(c, busy) != VALID) {
                    status = INVALID;
                }
            }
        }
        setStatus(e.index, status);
        return status;
    }

    /** Compiles a source as its owner; the classes and resources the compile stores are derived from it. */
    private static void compile(Entry source) {
        Session session = Session.current();
        int token = session.push(source.owner);
        long saved = compiling;
        compiling = source.index;
        try {
            List<String[]> notes = new ArrayList<>();
            errors(Compiler.compile(new OracleString(source.name), source.owner), notes);
            note(source.index, notes);
        } finally {
            compiling = saved;
            session.pop(token);
        }
    }

    /**
     * Hands a class to the compiler's resolution entry points while the session's verifier is on:
     * keeps its verifier errors and warnings and, if the verifier rewrote it, its new image.
     * Gives the verification status (0 with the verifier off).
     */
    private static int verify(Entry e) {
        update("update SYS.KERNEL$OBJECT set VM_IMAGE = null where OBJN = ?", e.index);
        if (!CompilerNatives.verifierEnabled()) {
            note(e.index, List.of());
            return 0;
        }
        Compiler.setNumberOfClassesResolved(1);
        Compiler.classResolved(new OracleString(e.name), e.owner, 0, e.derivedFrom != 0);
        int status = Compiler.verificationStatus(0);
        List<String[]> notes = new ArrayList<>();
        try {
            OracleRaw image = Compiler.getClassBytes(0);
            if (image != null) {
                update("update SYS.KERNEL$OBJECT set VM_IMAGE = ? where OBJN = ?", image.getOracleBytes(), e.index);
            }
        } catch (IOException x) {
            notes.add(new String[] {"ERROR", x.toString()});
            status = Compiler.VERIFIER_IN_DATABASE;
        }
        for (OracleString s; (s = Compiler.getNextError(0)) != null; ) {
            notes.add(new String[] {"ERROR", s.toString()});
        }
        for (OracleString s; (s = Compiler.getNextWarning(0)) != null; ) {
            notes.add(new String[] {"WARNING", s.toString()});
        }
        note(e.index, notes);
        return status;
    }

    private static boolean resolvesTo(String name, Entry from, Set<Long> busy) {
        ResolverWalker walker = new ResolverWalker(resolverOf(from), name);
        for (Schema s; (s = walker.next()) != null; ) {
            if (s.ownerNumber() == -1) {
                return true;
            }
            Entry e = lookup(name, s.ownerNumber(), CLASS);
            if (e != null) {
                return hasExecute(e, from.owner, null) && (e.status == VALID || resolve(e, busy) == VALID);
            }
        }
        return false;
    }

    /** Records a class whose state the VM saved for hot loading. */
    public static void noteHotLoaded(String name) {
        update("delete from SYS.KERNEL$HOT_LOADED where NAME = ?", name);
        update("insert into SYS.KERNEL$HOT_LOADED (NAME) values (?)", name);
    }
}
