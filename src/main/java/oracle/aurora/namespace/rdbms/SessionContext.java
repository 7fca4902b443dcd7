/*
 * Serves a JNDI naming and directory context whose bindings, owner and rights are fetched and
 * changed through db calls keyed by a numeric node id. Each public Context method parses string
 * names with SessionBasedContext.PARSER, takes db's monitor, calls db.beginTxn and hands the Name
 * to an r_ helper. The helpers resolve the leading component in the current context and then
 * continue in a child SessionContext, pass the remaining suffix to any other JNDI Context, or
 * throw CannotProceedException when the object reached is not a context. Before touching a
 * binding, the helpers check the current user's execute, read or write right, and the owner passes
 * every check. bind, rebind, rename and unbind end with commitTxn, or with abortTxn when the
 * commit was not reached; lookup, lookupLink, list and getAttributes call commitROTxn in a finally
 * block.
 */
package oracle.aurora.namespace.rdbms;

import com.sun.server.realm.User;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.CannotProceedException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.spi.DirectoryManager;
import javax.naming.spi.NamingManager;
import javax.naming.spi.ResolveResult;
import javax.naming.spi.Resolver;

import oracle.aurora.mts.session.Session;
import oracle.aurora.mts.session.SessionIdentifier;
import oracle.aurora.namespace.SessionBasedContext;
import oracle.aurora.realm.UniqueIdUser;
import oracle.jdbc.driver.OraclePreparedStatement;
import oracle.sql.NUMBER;

/**
 * A naming context identified only by its node id: two instances with equal node compare equal and
 * hash alike, however they were obtained.
 */
class SessionContext implements Resolver, SessionBasedContext, SessionStorable {
    /**
     * Id of this context, used as the parent id when bindings are stored under it and as the
     * parameter of the owner and rights queries.
     */
    NUMBER node;

    /**
     * Environment table held by reference: getEnvironment returns this same object, createCtx
     * hands it to new subcontexts, and it is attached to every CannotProceedException and passed
     * to binding.lookup.
     */
    Hashtable env;

    SessionContext(NUMBER id, Hashtable env) {
        this.node = id;
        this.env = env;
    }

    // Context methods
    public Object addToEnvironment(String key, Object value)
            throws NamingException {
        // Locks on env, the same monitor removeFromEnvironment uses, so a put cannot fall between
        // its get and remove.
        synchronized (env) {
            env.put(key, value);
        }
        // Returns the value just stored, not the one it replaced as Hashtable.put would.
        return value;
    }

    /**
     * The String overloads parse with PARSER and delegate to the Name form; a null Attributes
     * means a plain Context bind.
     */
    public void bind(String name, Object obj) throws NamingException {
        bind(this.parse(name), obj, null);
    }

    public void bind(String name, Object obj, Attributes attr)
            throws NamingException {
        bind(this.parse(name), obj, attr);
    }

    public void bind(Name name, Object obj) throws NamingException {
        bind(name, obj, null);
    }

    public void bind(Name name, Object obj, Attributes attr)
            throws NamingException {
        // An empty name is rejected before any transaction is begun.
        if (name.size() == 0)
            throw new InvalidNameException(NamespaceErrors
                    .msg("CANNOT_BIND_EMPTY_NAME"));
        // Holding db's monitor keeps other db-synchronized operations out of the span from
        // beginTxn to commitTxn or abortTxn.
        synchronized (db) {
            // Cleared only after commitTxn returns, so the finally block calls abortTxn on any
            // exception, including the IllegalArgumentException r_bind throws for an object it
            // cannot store.
            boolean notCommitted = true;
            try {
                db.beginTxn();
                try {
                    r_bind(name, obj, attr);
                } catch (CannotProceedException e) {
                    if (attr == null) {
                        Context cctx = NamingManager.getContinuationContext(e);
                        cctx.bind(e.getRemainingName(), obj);
                    } else {
                        DirContext cctx = DirectoryManager
                                .getContinuationDirContext(e);
                        cctx.bind(e.getRemainingName(), obj, attr);
                    }
                }
                db.commitTxn();
                notCommitted = false;
            } finally {
                if (notCommitted)
                    db.abortTxn();
            }
        }
    }

    /**
     * Builds the entry that stores this context as child name of parent; r_bind and
     * r_bind_new_context pass it to db.bind.
     */
    public NamespaceBinding binding(NUMBER parent, String name) {
        return NamespaceBinding.Context(parent, node, name);
    }

    /**
     * The execute right governs passing through this context: r_lookup, r_lookupLink and
     * r_getAttributes check it before fetching a child binding.
     */
    public boolean check_execute_rights()
            throws PersistentStoreException {
        return check_rights(NamespaceRDBMS.EXECUTE);
    }

    /**
     * The system user passes without a query. Otherwise only the first row of the owner statement
     * is examined; its first column is a user id that passes when it is thePublicUser, equals the
     * current user, or, when NamespaceRDBMS.inServer is set, is accepted by
     * dbmsSessionRealm.isUserInRole. No row gives false.
     */
    public boolean check_owner() throws PersistentStoreException {
        UniqueIdUser user = (UniqueIdUser) (sessionRealm.currentUser());
        if (theSystemUser.equals(user))
            return true;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = db.getOwnerStatement();
            pstmt.setObject(1, node);
            rs = db.execute(pstmt);
            if (rs.next()) {
                int uorid = rs.getInt(1);
                if (uorid == thePublicUser || user.equals(uorid)) {
                    return true;
                } else if (NamespaceRDBMS.inServer) {
                    if (dbmsSessionRealm.isUserInRole(uorid))
                        return true;
                }
            }
            return false;
        } catch (SQLException e) {
            db.sql_error(e);
            return false;
        } finally {
            db.close(rs);
        }
    }

    public boolean check_read_rights() throws PersistentStoreException {
        return check_rights(NamespaceRDBMS.READ);
    }

    /**
     * The owner passes any right. Otherwise every row for node and right is scanned and the first
     * matching id grants it; for example rows 7 and thePublicUser grant user 9 through the second
     * row, while rows 7 and 8 alone give false.
     */
    boolean check_rights(NUMBER right) throws PersistentStoreException {
        OraclePreparedStatement pstmt = null;
        ResultSet rs = null;
        // By convention first test if the user owns the context
        if (check_owner()) {
            return true;
        }
        UniqueIdUser user = (UniqueIdUser) (sessionRealm.currentUser());
        try {
            pstmt = db.getRightsStatement();
            pstmt.setNUMBER(1, node);
            pstmt.setNUMBER(2, right);
            rs = db.execute(pstmt);
            while (rs.next()) {
                int uorid = rs.getInt(1);
                if (uorid == thePublicUser || user.equals(uorid)) {
                    return true;
                } else if (NamespaceRDBMS.inServer) {
                    if (dbmsSessionRealm.isUserInRole(uorid))
                        return true;
                }
            }
            return false;
        } catch (SQLException e) {
            db.sql_error(e);
            return false;
        } finally {
            db.close(rs);
        }
    }

    public boolean check_write_rights() throws PersistentStoreException {
        return check_rights(NamespaceRDBMS.WRITE);
    }

    /**
     * Nothing to release: a context keeps only its node id and env.
     */
    public void close() throws NamingException {
    }

    /**
     * The result is name2, the prefix, followed by name1: "c" and "a/b" give "a/b/c". Both strings
     * are parsed as composite names.
     */
    public String composeName(String name1, String name2)
            throws NamingException {
        Name name = composeName(new CompositeName(name1), new CompositeName(
                name2));
        return name.toString();
    }

    public Name composeName(Name name1, Name name2) throws NamingException {
        // Cloning leaves the caller's prefix name2 unchanged by addAll.
        Name result = (Name) name2.clone();
        result.addAll(name1);
        return result;
    }

    /**
     * Asks db.create_context for a new node under this one, owned by the current user; the result
     * is not bound yet, so the caller must bind it.
     */
    private SessionContext createCtx() throws PersistentStoreException {
        NUMBER id = db.create_context(node, (UniqueIdUser) (sessionRealm
                .currentUser()));
        return new SessionContext(id, env);
    }

    public Context createSubcontext(String name) throws NamingException {
        return createSubcontext(this.parse(name), null);
    }

    public DirContext createSubcontext(String name, Attributes attr)
            throws NamingException {
        return createSubcontext(this.parse(name), attr);
    }

    /**
     * Empty names are rejected first. r_bind_new_context creates and binds the context in one
     * transaction; a NamingException aborts it and is rethrown.
     */
    public Context createSubcontext(Name name) throws NamingException {
        if (name.size() == 0)
            throw new InvalidNameException(NamespaceErrors
                    .msg("CANNOT_CREATE_SUBCONTEXT_EMPTY_NAME"));
        synchronized (db) {
            try {
                db.beginTxn();
                Context newCtx = r_bind_new_context(name);
                db.commitTxn();
                return newCtx;
            } catch (NamingException e) {
                db.abortTxn();
                throw e;
            }
        }
    }

    public DirContext createSubcontext(Name name, Attributes attr)
            throws NamingException {
        if (name.size() == 0)
            throw new InvalidNameException(NamespaceErrors
                    .msg("CANNOT_CREATE_SUBCONTEXT_EMPTY_NAME"));
        synchronized (db) {
            try {
                db.beginTxn();
                Context newCtx = r_bind_new_context(name);
                // Attributes are attached after the new context is bound, in the same transaction,
                // and only when it is a SessionContext.
                if (attr != null)
                    toSessionAttributes(attr).addTo((SessionContext) newCtx);
                db.commitTxn();
                return (DirContext) newCtx;
            } catch (ClassCastException e) {
                throw new PersistentStoreException(NamespaceErrors
                        .msg("CANNOT_CREATE_SUBCONTEXT_NOT_DIR_CONTEXT"));
            } catch (NamingException e) {
                db.abortTxn();
                throw e;
            }
        }
    }

    public void destroySubcontext(String name) throws NamingException {
        destroySubcontext(this.parse(name));
    }

    /**
     * Unbinds a name that is bound to a context of this namespace.
     */
    public void destroySubcontext(Name name) throws NamingException {
        // lookupLink returns the stored object without dereferencing, so only a SessionContext
        // bound directly passes; a context reached through a reference gives NotContextException.
        // The check and unbind run in two separate transactions.
        if (!(lookupLink(name) instanceof SessionContext))
            throw new NotContextException(NamespaceErrors.msg("NOT_A_CONTEXT", name));
        unbind(name);
    }

    /**
     * A null or foreign object gives false through the caught ClassCastException when the cast
     * fails.
     */
    public boolean equals(Object obj) {
        try {
            SessionContext other = (SessionContext) obj;
            return this.node.equals(other.node);
        } catch (ClassCastException e) {
            return false;
        }
    }

    public Attributes getAttributes(String name) throws NamingException {
        return this.getAttributes(this.parse(name));
    }

    public Attributes getAttributes(String name, String attrIds[])
            throws NamingException {
        return this.getAttributes(this.parse(name), attrIds);
    }

    public Attributes getAttributes(Name name) throws NamingException {
        return getAttributes(name, null);
    }

    /**
     * A read-only transaction: commitROTxn runs in finally, whether r_getAttributes returns or
     * throws.
     */
    public Attributes getAttributes(Name name, String attrIds[])
            throws NamingException {
        synchronized (db) {
            try {
                db.beginTxn();
                return r_getAttributes(name, attrIds);
            } finally {
                db.commitROTxn();
            }
        }
    }

    /**
     * Reading any property of the context, here its creation time, needs the read right on this
     * node.
     */
    public Date getCreationTS() throws NamingException {
        if (!check_read_rights()) {
            throw new NoPermissionException(NamespaceErrors.msg("NO_PERMISSION",
                    sessionRealm.currentUser()));
        }
        return db.get_creation_timestamp(node);
    }

    /**
     * The caller receives the live table, so changes it makes also affect this context and its
     * subcontexts.
     */
    public Hashtable getEnvironment() throws NamingException {
        return env;
    }

    public User[] getExecuteRights() throws NamingException {
        if (!check_read_rights()) {
            throw new NoPermissionException(NamespaceErrors.msg("NO_PERMISSION",
                    sessionRealm.currentUser()));
        }
        return db.get_execute_rights(node);
    }

    public Date getLastModified() throws NamingException {
        if (!check_read_rights()) {
            throw new NoPermissionException(NamespaceErrors.msg("NO_PERMISSION",
                    sessionRealm.currentUser()));
        }
        return db.get_last_modified(node);
    }

    public String getNameInNamespace() throws NamingException {
        // Always throws: a context knows only its node id, not the path to it.
        throw new OperationNotSupportedException("Cannot retreive full name");
    }

    /**
     * Both overloads return the shared PARSER whatever name is given.
     */
    public NameParser getNameParser(String name) throws NamingException {
        return SessionBasedContext.PARSER;
    }

    public NameParser getNameParser(Name name) throws NamingException {
        return SessionBasedContext.PARSER;
    }

    public User getOwner() throws NamingException {
        if (!check_read_rights()) {
            throw new NoPermissionException(NamespaceErrors.msg("NO_PERMISSION",
                    sessionRealm.currentUser()));
        }
        // The owner id from db.get_owner is turned into a User by NamespaceRDBMS.lookup_user.
        return NamespaceRDBMS.lookup_user(db.get_owner(node));
    }

    public User[] getReadRights() throws NamingException {
        if (!check_read_rights()) {
            throw new NoPermissionException(NamespaceErrors.msg("NO_PERMISSION",
                    sessionRealm.currentUser()));
        }
        return db.get_read_rights(node);
    }

    public DirContext getSchema(String name) throws NamingException {
        throw new OperationNotSupportedException(NamespaceErrors
                .msg("OPERATION_NOT_SUPPORTED"));
    }

    public DirContext getSchema(Name name) throws NamingException {
        throw new OperationNotSupportedException(NamespaceErrors
                .msg("OPERATION_NOT_SUPPORTED"));
    }

    public DirContext getSchemaClassDefinition(String name)
            throws NamingException {
        throw new OperationNotSupportedException(NamespaceErrors
                .msg("OPERATION_NOT_SUPPORTED"));
    }

    public DirContext getSchemaClassDefinition(Name name)
            throws NamingException {
        throw new OperationNotSupportedException(NamespaceErrors
                .msg("OPERATION_NOT_SUPPORTED"));
    }

    public User[] getWriteRights() throws NamingException {
        if (!check_read_rights()) {
            throw new NoPermissionException(NamespaceErrors.msg("NO_PERMISSION",
                    sessionRealm.currentUser()));
        }
        return db.get_write_rights(node);
    }

    public int hashCode() {
        try {
            // Keeps the low 32 bits of the id; & -1 changes nothing. For example, id 4294967301
            // (2^32 + 5) hashes to 5. A SQLException from longValue gives 0.
            return (int) node.longValue() & -1;
        } catch (SQLException e) {
            return 0;
        }
    }

    private Name last(Name name) {
        // One-component suffix holding the last component: a/b/c gives c.
        return name.getSuffix(name.size() - 1);
    }

    /**
     * Prefix without the last component: a/b/c gives a/b.
     */
    private Name lead(Name name) {
        return name.getPrefix(name.size() - 1);
    }

    public NamingEnumeration list(String name) throws NamingException {
        return list(this.parse(name));
    }

    /**
     * Any NamingException, such as a missing name or no read right, yields an empty enumeration
     * instead of an error, which is why this overload declares no NamingException. An empty name
     * lists this context.
     */
    public NamingEnumeration list(Name name) {
        synchronized (db) {
            try {
                db.beginTxn();
                return r_list(name, 0);
            } catch (NamingException e) {
                return new SessionContextEnumeration(
                        new Vector<>().elements());
            } finally {
                db.commitROTxn();
            }
        }
    }

    public NamingEnumeration listBindings(String name) throws NamingException {
        return listBindings(this.parse(name));
    }

    /**
     * Returns exactly what list returns: the elements db.list_context puts in the vector.
     */
    public NamingEnumeration listBindings(Name name) throws NamingException {
        return list(name);
    }

    public Object lookup(String name) throws NamingException {
        return lookup(this.parse(name));
    }

    /*
     * Lookup must return a session context or object that is live within the
     * session. Remember that the naming system must resolve any references
     * before returning. To do this we need to first check if the object
     * returned is a reference and then if it is a context return the session
     * context form of this object.
     */
    public Object lookup(Name name) throws NamingException {
        // An empty name yields this context itself, with no rights check and no transaction.
        if (name.size() == 0)
            return this;
        synchronized (db) {
            try {
                db.beginTxn();
                return r_lookup(name, 0);
            } finally {
                db.commitROTxn();
            }
        }
    }

    public Object lookupLink(String name) throws NamingException {
        return this.lookupLink(this.parse(name));
    }

    /**
     * Like lookup, but the object bound to the last component is returned as stored, so a
     * SessionReference there is not dereferenced.
     */
    public Object lookupLink(Name name) throws NamingException {
        if (name.size() == 0)
            return this;
        synchronized (db) {
            try {
                db.beginTxn();
                return r_lookupLink(name, 0);
            } finally {
                db.commitROTxn();
            }
        }
    }

    // Directory methods

    public void modifyAttributes(String name, int modOp, Attributes attr)
            throws NamingException {
    }

    /**
     * Directory attribute changes go through the String and Name overloads here.
     */
    public void modifyAttributes(String name, ModificationItem[] mods)
            throws NamingException {
    }

    public void modifyAttributes(Name name, int modOp, Attributes attr)
            throws NamingException {
    }

    public void modifyAttributes(Name name, ModificationItem[] mods)
            throws NamingException {
    }

    /**
     * The node id as SessionStorable exposes it; r_getAttributes uses it to key attributes.
     */
    public NUMBER node() {
        return node;
    }

    public Name parse(String name) throws NamingException {
        return SessionBasedContext.PARSER.parse(name);
    }

    /**
     * Stores one component in this context. null is refused, then the write right on this context
     * is checked. Objects are tried in order: a Reference, converted unless already a
     * SessionReference; a SessionContext, stored as a context entry; a Referenceable, stored
     * through its Reference and marked as a context when it also implements Context. Anything else
     * throws IllegalArgumentException. Attributes attach to the stored reference or context after
     * the bind.
     */
    void r_bind(String name, Object obj, Attributes attrs)
            throws NamingException {
        if (obj == null)
            throw new PersistentStoreException("Cannot store null in namespace");
        if (!check_write_rights()) {
            throw new NoPermissionException(NamespaceErrors.msg("NO_PERMISSION",
                    sessionRealm.currentUser()));
        }
        try {
            SessionReference s_ref = toSessionReference((Reference) obj, false);
            db.bind(s_ref.binding(node, name));
            if (attrs != null) {
                toSessionAttributes(attrs).addTo(s_ref);
            }
            return;
        } catch (ClassCastException e) {
            try {
                db.bind(((SessionContext) obj).binding(node, name));
                if (attrs != null)
                    toSessionAttributes(attrs).addTo((SessionContext) obj);
                return;
            } catch (ClassCastException e1) {
                if (obj instanceof Referenceable) {
                    SessionReference s_ref = toSessionReference(
                            ((Referenceable) obj).getReference(),
                            obj instanceof Context);
                    db.bind(s_ref.binding(node, name));
                    if (attrs != null)
                        toSessionAttributes(attrs).addTo(s_ref);
                    return;
                }
                throw new IllegalArgumentException(NamespaceErrors
                        .msg("INVALID_BIND_OBJECT"));
            }
        }
    }

    /**
     * Walks one component per call: for a/b/c, a is resolved here and a.r_bind(b/c) resolves b,
     * whose r_bind(c) stores c. r_lookup follows references and checks execute and read rights at
     * each step.
     */
    void r_bind(Name name, Object obj, Attributes attrs)
            throws NamingException {
        if (name.size() == 1) {
            r_bind(name.get(0), obj, attrs);
            return;
        }
        Object ctx = r_lookup(name.get(0));
        Name tail = name.getSuffix(1);
        try {
            ((SessionContext) ctx).r_bind(tail, obj, attrs);
            return;
        } catch (ClassCastException e) {
            // Without attributes any Context may take the bind; an empty catch lets a non-Context
            // fall through to the DirContext attempt, which then fails too.
            if (attrs == null) {
                try {
                    ((Context) ctx).bind(tail, obj);
                    return;
                } catch (ClassCastException f) {
                }
            }
            try {
                ((DirContext) ctx).bind(tail, obj, attrs);
                return;
            } catch (ClassCastException g) {
                // Resolution stops at the first component; bind uses the remaining tail and the
                // resolved object to build the continuation context.
                CannotProceedException ex = new CannotProceedException(
                        NamespaceErrors.msg("NOT_A_DIR_CONTEXT", name.get(1)));
                ex.setResolvedName(name.getPrefix(1));
                ex.setEnvironment(env);
                ex.setRemainingName(tail);
                ex.setResolvedObj(ctx);
                throw ex;
            }
        }
    }

    /**
     * For one component, the write right on this context is checked, a new node is created and
     * bound here under that component. Longer names descend one component at a time as r_bind
     * does, handing the tail to a foreign Context's createSubcontext.
     */
    Context r_bind_new_context(Name name) throws NamingException {
        String n = name.get(0);
        if (name.size() == 1) {
            if (!check_write_rights()) {
                throw new NoPermissionException(NamespaceErrors.msg(
                        "NO_PERMISSION", sessionRealm.currentUser()));
            }
            Context newCtx = this.createCtx();
            db.bind(((SessionContext) newCtx).binding(node, n));
            return newCtx;
        }
        Object ctx = r_lookup(n);
        Name tail = name.getSuffix(1);
        try {
            return ((SessionContext) ctx).r_bind_new_context(tail);
        } catch (ClassCastException e) {
            try {
                return ((Context) ctx).createSubcontext(tail);
            } catch (ClassCastException f) {
                CannotProceedException ex = new CannotProceedException(
                        NamespaceErrors.msg("NOT_A_CONTEXT", name.get(1)));
                ex.setResolvedName(name.getPrefix(1));
                ex.setEnvironment(env);
                ex.setRemainingName(tail);
                ex.setResolvedObj(ctx);
                throw ex;
            }
        }
    }

    /**
     * Requires the execute right on this context and the read right on the bound object. With
     * attrIds null, every attribute comes from db.get_attributes; otherwise one SessionAttribute
     * per requested id is built for the object's node, without checking here that the id exists.
     * Duplicate ids collapse to one entry, so {x, x} gives a single attribute.
     */
    Attributes r_getAttributes(String name, String attrIds[])
            throws NamingException {
        // first see if the user has rights to execute the
        // node
        if (!check_execute_rights()) {
            throw new NoPermissionException(NamespaceErrors.msg("NO_PERMISSION",
                    sessionRealm.currentUser()));
        }

        NamespaceBinding binding = db.get_binding(node, name);

        if (binding == null) {
            throw new NameNotFoundException(NamespaceErrors.msg(
                    "NAME_NOT_EXIST", name));
        }

        SessionStorable obj = (SessionStorable) binding.lookup(env);
        if (!obj.check_read_rights()) {
            throw new NoPermissionException();
        }
        if (attrIds == null) {
            return db.get_attributes(obj.node());
        }
        Hashtable attrs = new Hashtable();
        for (int i = 0; i < attrIds.length; i++)
            attrs.put(attrIds[i], new SessionAttribute(attrIds[i], obj.node()));
        return new SessionAttributes(attrs);
    }

    /**
     * Descends one component per call; a foreign object must be a DirContext, since a plain
     * Context has no getAttributes.
     */
    Attributes r_getAttributes(Name name, String attrIds[])
            throws NamingException {
        if (name.size() == 1) {
            return r_getAttributes(name.get(0), attrIds);
        }
        Object ctx = r_lookup(name.get(0));
        Name tail = name.getSuffix(1);
        try {
            return ((SessionContext) ctx).r_getAttributes(tail, attrIds);
        } catch (ClassCastException e) {
            try {
                return ((DirContext) ctx).getAttributes(tail, attrIds);
            } catch (ClassCastException f) {
                CannotProceedException ex = new CannotProceedException(
                        NamespaceErrors.msg("NOT_A_DIR_CONTEXT", name.get(1)));
                ex.setResolvedName(name.getPrefix(1));
                ex.setEnvironment(env);
                ex.setRemainingName(tail);
                ex.setResolvedObj(ctx);
                throw ex;
            }
        }
    }

    /**
     * pos counts the components already resolved.
     */
    NamingEnumeration r_list(Name name, int pos) throws NamingException {
        // A name resolved up to its end lists this context itself.
        if (name.size() == pos) {
            // now check for read permission to actually perform the list
            if (!check_read_rights()) {
                throw new NoPermissionException();
            }
            return new SessionContextEnumeration(db.list_context(node,
                    new Vector<>()));
        }
        // Resolves every component from pos to the end, following references, so ctx is the object
        // the whole name denotes; for a/b at pos 0 it is b.
        Object ctx = r_lookup(name, pos);
        try {
            // Passing size makes the named context match the size == pos branch and list its own
            // bindings.
            return ((SessionContext) ctx).r_list(name, name.size());
        } catch (ClassCastException e) {
            try {
                // A foreign context lists its own bindings through the empty name.
                return ((Context) ctx).list("");
            } catch (ClassCastException f) {
                // The exception marks all but the last component as resolved and the last as
                // remaining.
                CannotProceedException ex = new CannotProceedException(
                        NamespaceErrors.msg("NOT_A_CONTEXT", name.get(1)));
                ex.setResolvedName(lead(name));
                ex.setEnvironment(env);
                ex.setRemainingName(last(name));
                ex.setResolvedObj(ctx);
                throw ex;
            }
        }
    }

    Object r_lookup(String name) throws NamingException {
        // The empty string stands for this context, as an empty component in a parsed name does.
        if (name.equals("")) {
            return this;
        }
        // first see if the user has rights to execute the node
        if (!check_execute_rights()) {
            throw new NoPermissionException(NamespaceErrors.msg("NO_PERMISSION",
                    sessionRealm.currentUser()));
        }
        NamespaceBinding binding = db.get_binding(node, name);
        if (binding == null) {
            throw new NameNotFoundException(NamespaceErrors.msg(
                    "NAME_NOT_EXIST", name));
        }
        // The read right is checked on the bound object itself, after the execute right on this
        // context.
        Object obj = binding.lookup(env);
        if (!((SessionStorable) obj).check_read_rights()) {
            throw new NoPermissionException();
        }
        SessionReference ref = null;
        // Objects other than a SessionReference, such as a SessionContext, are returned as stored.
        try {
            ref = (SessionReference) obj;
        } catch (ClassCastException e) {
            return obj;
        }
        try {
            // The reference is resolved against this context with the parsed component and env;
            // any failure is printed and rethrown as PersistentStoreException carrying the name
            // and message.
            return ref._dereference(parse(name), this, env);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PersistentStoreException("Unable to dereference: "
                    + name + " : " + e.getMessage());
        }
    }

    /**
     * Resolves component pos here and continues in the result from pos + 1. For x/y/z at pos 0, x
     * is resolved here, X.r_lookup(name, 1) resolves y, and Y.r_lookup(name, 2) returns z because
     * size is 3. Callers must not pass an empty name, since get(pos) needs a component.
     */
    Object r_lookup(Name name, int pos) throws NamingException {
        Object obj = r_lookup(name.get(pos));
        if (name.size() == pos + 1)
            return obj;
        pos++;
        try {
            return ((SessionContext) obj).r_lookup(name, pos);
        } catch (ClassCastException e) {
            // not a session context so must be a plain JNDI context.
            try {
                // The foreign context gets the whole remaining suffix and resolves it on its own.
                return ((Context) obj).lookup(name.getSuffix(pos));
            } catch (ClassCastException f) {
                CannotProceedException ex = new CannotProceedException(
                        NamespaceErrors.msg("NOT_A_CONTEXT", name.get(1)));
                ex.setResolvedName(name.getPrefix(pos));
                ex.setEnvironment(env);
                ex.setRemainingName(name.getSuffix(pos));
                ex.setResolvedObj(obj);
                throw ex;
            }
        }
    }

    /**
     * Same checks as r_lookup(String), but the stored object is returned without dereferencing a
     * SessionReference.
     */
    Object r_lookupLink(String name) throws NamingException {
        if (name.equals("")) {
            return this;
        }
        // first see if the user has rights to execute the node
        if (!check_execute_rights()) {
            throw new NoPermissionException(NamespaceErrors.msg("NO_PERMISSION",
                    sessionRealm.currentUser()));
        }
        NamespaceBinding binding = db.get_binding(node, name);
        if (binding == null) {
            throw new NameNotFoundException(NamespaceErrors.msg(
                    "NAME_NOT_EXIST", name));
        }
        Object obj = binding.lookup(env);
        if (!((SessionStorable) obj).check_read_rights()) {
            throw new NoPermissionException();
        }
        return obj;
    }

    /**
     * Only the last component is fetched unfollowed; intermediate components go through r_lookup,
     * so references along the path are still followed.
     */
    Object r_lookupLink(Name name, int pos) throws NamingException {
        if (name.size() == pos + 1)
            return r_lookupLink(name.get(pos));
        Object obj = r_lookup(name.get(pos));
        pos++;
        try {
            return ((SessionContext) obj).r_lookupLink(name, pos);
        } catch (ClassCastException e) {
            // not a session context so must be a plain JNDI context.
            try {
                return ((Context) obj).lookupLink(name.getSuffix(pos));
            } catch (ClassCastException f) {
                CannotProceedException ex = new CannotProceedException(
                        NamespaceErrors.msg("NOT_A_CONTEXT", name.get(1)));
                ex.setResolvedName(name.getPrefix(pos));
                ex.setEnvironment(env);
                ex.setRemainingName(name.getSuffix(pos));
                ex.setResolvedObj(obj);
                throw ex;
            }
        }
    }

    /**
     * Same object handling and checks as r_bind(String), but db.rebind replaces an existing entry.
     */
    void r_rebind(String name, Object obj, Attributes attrs)
            throws NamingException {
        if (obj == null)
            throw new PersistentStoreException("Cannot store null in namespace");
        if (!check_write_rights()) {
            throw new NoPermissionException(NamespaceErrors.msg("NO_PERMISSION",
                    sessionRealm.currentUser()));
        }
        try {
            SessionReference s_ref = toSessionReference((Reference) obj, false);
            db.rebind(s_ref.binding(node, name));
            if (attrs != null) {
                toSessionAttributes(attrs).addTo(s_ref);
            }
            return;
        } catch (ClassCastException e) {
            try {
                db.rebind(((SessionContext) obj).binding(node, name));
                if (attrs != null)
                    toSessionAttributes(attrs).addTo((SessionContext) obj);
                return;
            } catch (ClassCastException e1) {
                if (obj instanceof Referenceable) {
                    SessionReference s_ref = toSessionReference(
                            ((Referenceable) obj).getReference(),
                            obj instanceof Context);
                    db.rebind(s_ref.binding(node, name));
                    if (attrs != null)
                        toSessionAttributes(attrs).addTo(s_ref);
                    return;
                }
                throw new IllegalArgumentException(NamespaceErrors
                        .msg("INVALID_BIND_OBJECT"));
            }
        }
    }

    /**
     * Unlike r_bind, the parent is resolved in one call: for a/b/c at pos 0, r_lookup(a/b, 0)
     * yields B, and B.r_rebind(name, 2) takes the one-component branch to store c in B.
     */
    void r_rebind(Name name, int pos, Object obj, Attributes attrs)
            throws NamingException {
        if (name.size() == pos + 1) {
            r_rebind(name.get(pos), obj, attrs);
            return;
        }
        Object ctx = r_lookup(lead(name), pos);
        try {
            ((SessionContext) ctx).r_rebind(name, name.size() - 1, obj, attrs);
            return;
        } catch (ClassCastException e) {
            // Without attributes any Context may rebind; otherwise the object must be a
            // DirContext, and a non-DirContext raises CannotProceedException.
            if (attrs == null) {
                try {
                    ((Context) ctx).rebind(last(name), obj);
                    return;
                } catch (ClassCastException f) {
                }
            }
            try {
                ((DirContext) ctx).rebind(last(name), obj, attrs);
                return;
            } catch (ClassCastException g) {
                CannotProceedException ex = new CannotProceedException(
                        NamespaceErrors.msg("NOT_A_CONTEXT", name.get(1)));
                ex.setResolvedName(lead(name));
                ex.setEnvironment(env);
                ex.setRemainingName(last(name));
                ex.setResolvedObj(ctx);
                throw ex;
            }
        }
    }

    /**
     * Same parent resolution as r_rebind. At the last component only the write right on the parent
     * is checked before db.unbind; the removed object's own rights are not consulted.
     */
    void r_unbind(Name name, int pos) throws NamingException {
        if (name.size() == pos + 1) {
            if (!this.check_write_rights()) {
                throw new NoPermissionException();
            }
            db.unbind(node, name.get(pos));
            return;
        }
        Object ctx = r_lookup(lead(name), pos);
        try {
            ((SessionContext) ctx).r_unbind(name, name.size() - 1);
            return;
        } catch (ClassCastException e) {
            try {
                ((Context) ctx).unbind(last(name));
            } catch (ClassCastException e1) {
                CannotProceedException ex = new CannotProceedException(
                        NamespaceErrors.msg("NOT_A_CONTEXT", name.get(1)));
                ex.setResolvedName(lead(name));
                ex.setEnvironment(env);
                ex.setRemainingName(last(name));
                ex.setResolvedObj(ctx);
                throw ex;
            }
        }
    }

    public void rebind(String name, Object obj) throws NamingException {
        rebind(name, obj, null);
    }

    public void rebind(String name, Object obj, Attributes attr)
            throws NamingException {
        rebind(this.parse(name), obj, attr);
    }

    public void rebind(Name name, Object obj) throws NamingException {
        rebind(name, obj, null);
    }

    /**
     * Unlike bind, no empty-name check is done here; the transaction and continuation handling
     * match bind.
     */
    public void rebind(Name name, Object obj, Attributes attr)
            throws NamingException {
        synchronized (db) {
            boolean notCommitted = true;
            try {
                db.beginTxn();
                try {
                    r_rebind(name, 0, obj, attr);
                } catch (CannotProceedException e) {
                    if (attr == null) {
                        Context cctx = NamingManager.getContinuationContext(e);
                        cctx.rebind(e.getRemainingName(), obj);
                    } else {
                        DirContext cctx = DirectoryManager
                                .getContinuationDirContext(e);
                        cctx.rebind(e.getRemainingName(), obj, attr);
                    }
                }
                db.commitTxn();
                notCommitted = false;
            } finally {
                if (notCommitted)
                    db.abortTxn();
            }
        }
    }

    /**
     * get and remove run under one lock on env, so the returned value is the one removed; an
     * absent key returns null.
     */
    public Object removeFromEnvironment(String key) throws NamingException {
        Object value = null;
        synchronized (env) {
            value = env.get(key);
            env.remove(key);
        }
        return value;
    }

    public void rename(String oldName, String newName) throws NamingException {
        rename(this.parse(oldName), this.parse(newName));
    }

    /**
     * Binds the object at oldName, unfollowed, under newName and unbinds oldName, in one
     * transaction.
     */
    public void rename(Name oldName, Name newName) throws NamingException {
        // Both names must be non-empty, under the same message key bind uses.
        if (oldName.size() == 0 || newName.size() == 0)
            throw new InvalidNameException(NamespaceErrors
                    .msg("CANNOT_BIND_EMPTY_NAME"));
        synchronized (db) {
            boolean notCommitted = true;
            try {
                db.beginTxn();
                // The object is fetched unfollowed, so a reference moves as a reference. newName
                // is bound before oldName is unbound, and abortTxn runs if either step throws; a
                // CannotProceedException from a foreign part of newName is not continued and
                // propagates.
                r_bind(newName, r_lookupLink(oldName, 0), null);
                r_unbind(oldName, 0);
                db.commitTxn();
                notCommitted = false;
            } finally {
                if (notCommitted)
                    db.abortTxn();
            }
        }
    }

    public ResolveResult resolveToClass(String name, Class contextType)
            throws NamingException {
        return null;
    }

    public ResolveResult resolveToClass(Name name, Class contextType)
            throws NamingException {
        return null;
    }

    public NamingEnumeration search(String name, String filter,
            SearchControls cons) throws NamingException {
        return null;
    }

    public NamingEnumeration search(String name, String filterExpr,
            Object[] filterArgs, SearchControls cons) throws NamingException {
        return null;
    }

    public NamingEnumeration search(String name, Attributes matchingAttributes)
            throws NamingException {
        return null;
    }

    public NamingEnumeration search(String name, Attributes matchingAttributes,
            String[] attributesToReturn) throws NamingException {
        return null;
    }

    public NamingEnumeration search(Name name, String filter,
            SearchControls cons) throws NamingException {
        return null;
    }

    public NamingEnumeration search(Name name, String filterExpr,
            Object[] filterArgs, SearchControls cons) throws NamingException {
        return null;
    }

    public NamingEnumeration search(Name name, Attributes matchingAttributes)
            throws NamingException {
        return null;
    }

    public NamingEnumeration search(Name name, Attributes matchingAttributes,
            String[] attributesToReturn) throws NamingException {
        return null;
    }

    public SessionIdentifier sessionID() {
        // Comes from Session.THIS_SESSION, whichever context it is asked on.
        return Session.THIS_SESSION.sessionID();
    }

    /**
     * Each user of the array must be a UniqueIdUser; the array itself may be a plain User[]. Only
     * the owner may change rights; holding the write right is not enough.
     */
    public void setExecuteRights(User[] rights) throws NamingException {
        // The owner check runs without db.beginTxn, and commitTxn follows the change directly.
        if (!check_owner()) {
            throw new NoPermissionException(NamespaceErrors.msg("NO_PERMISSION",
                    sessionRealm.currentUser()));
        }
        // copyOf builds a new UniqueIdUser[] from any User[]; an element of another User type
        // throws ArrayStoreException, and a null array throws NullPointerException at
        // rights.length.
        db.set_execute_rights(node, Arrays.copyOf(rights, rights.length, UniqueIdUser[].class));
        db.commitTxn();
    }

    /**
     * Only the owner may give the context to another owner.
     */
    public void setOwner(User owner) throws NamingException {
        if (!check_owner()) {
            throw new NoPermissionException(NamespaceErrors.msg("NO_PERMISSION",
                    sessionRealm.currentUser()));
        }
        try {
            // An owner that is not a UniqueIdUser throws ClassCastException; the node id is passed
            // as a long.
            db.set_owner(node.longValue(), (UniqueIdUser) owner);
        } catch (SQLException e) {
            db.sql_error(e);
        }
        db.commitTxn();
    }

    public void setReadRights(User[] rights) throws NamingException {
        if (!check_owner()) {
            throw new NoPermissionException(NamespaceErrors.msg("NO_PERMISSION",
                    sessionRealm.currentUser()));
        }
        // Read rights, like execute and write rights, may be changed only by the owner.
        db.set_read_rights(node, Arrays.copyOf(rights, rights.length, UniqueIdUser[].class));
        db.commitTxn();
    }

    public void setWriteRights(User[] rights) throws NamingException {
        if (!check_owner()) {
            throw new NoPermissionException(NamespaceErrors.msg("NO_PERMISSION",
                    sessionRealm.currentUser()));
        }
        // Write rights are stored the same way as read and execute rights.
        db.set_write_rights(node, Arrays.copyOf(rights, rights.length, UniqueIdUser[].class));
        db.commitTxn();
    }

    /**
     * An existing SessionAttributes is reused; any other Attributes is handed to the
     * SessionAttributes constructor.
     */
    private SessionAttributes toSessionAttributes(Attributes a) {
        if (a instanceof SessionAttributes)
            return (SessionAttributes) a;
        return new SessionAttributes(a);
    }

    /**
     * isContext matters only when a new SessionReference is built; an existing one keeps its own.
     */
    private SessionReference toSessionReference(Reference ref,
            boolean isContext) throws PersistentStoreException {
        if (ref instanceof SessionReference)
            return (SessionReference) ref;
        return new SessionReference(ref, isContext);
    }

    public void unbind(String name) throws NamingException {
        unbind(this.parse(name));
    }

    /**
     * No empty-name check is done here; r_unbind raises the failure, and abortTxn then runs in
     * finally.
     */
    public void unbind(Name name) throws NamingException {
        synchronized (db) {
            boolean notCommitted = true;
            try {
                db.beginTxn();
                r_unbind(name, 0);
                db.commitTxn();
                notCommitted = false;
            } finally {
                if (notCommitted)
                    db.abortTxn();
            }
        }
    }

    /**
     * Adapts a plain Enumeration to NamingEnumeration: hasMore and next delegate to the wrapped
     * enumeration, and close does nothing.
     */
    class SessionContextEnumeration implements NamingEnumeration {
        private Enumeration list;

        SessionContextEnumeration(Enumeration e) {
            this.list = e;
        }

        public void close() throws NamingException {
        }

        public boolean hasMore() throws NamingException {
            return hasMoreElements();
        }

        public boolean hasMoreElements() {
            return list.hasMoreElements();
        }

        public Object next() throws NamingException {
            return nextElement();
        }

        public Object nextElement() {
            return list.nextElement();
        }
    }
}
