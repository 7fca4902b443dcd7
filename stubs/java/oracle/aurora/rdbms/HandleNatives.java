/*
 * Stands in for the database kernel behind the native methods of Handle (bound by the agent,
 * standin.agent.NativeBinder): the schema objects of the kernel stand-in's store
 * (standin.kernel.Store), found by the handle's index. It keeps the Java handle put on each
 * object, to hand it back in the holders it fills.
 */
package oracle.aurora.rdbms;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import oracle.sql.CHAR;
import standin.kernel.Dictionary;
import standin.kernel.Session;
import standin.kernel.Store;
import standin.kernel.Store.Entry;

class HandleNatives {
    private static final Map<Long, Handle> handles = new HashMap<>();

    static synchronized void put__(Handle h) {
        handles.put(h.index, h);
    }

    /** Fills a holder with an object: its handle if one was put, else its owner, name and index. */
    static synchronized void fill(HandleHolder holder, Entry e) {
        holder.index = e.index;
        holder.ownerNumber = e.owner;
        holder.type = e.type;
        holder.name = e.name;
        Handle h = handles.get(e.index);
        holder.handle = h != null && h.type() == e.type ? h : null;
    }

    /** The object of a handle; a dropped one, or one now of another type, is an error. */
    static Entry entry(Handle h, String who) throws ObjectTypeChangedException {
        Entry e = Store.entry(h.index);
        if (e == null || e.type != h.type()) {
            throw new ObjectTypeChangedException(who + ": " + h + (e == null ? " does not exist" : " changed type"));
        }
        return e;
    }

    static byte[] data_(Handle h, String who) throws ObjectTypeChangedException {
        return Store.content(entry(h, who).index);
    }

    /** Fills holder with the source the object was derived from; false if none. */
    static boolean derivedFrom(Handle h, HandleHolder holder, String who) throws ObjectTypeChangedException {
        Entry source = Store.entry(entry(h, who).derivedFrom);
        if (source == null || source.platform()) {
            return false;
        }
        fill(holder, source);
        return true;
    }

    /** Drops the object with what was derived from it; onlyIfNotInUse refuses a class that is loaded. */
    static void drop(Handle h, boolean onlyIfNotInUse, String who)
        throws ModifyPermissionException, ObjectInUseException, ObjectDoesNotExistException,
               ObjectTypeChangedException {
        Entry e = Store.entry(h.index);
        if (e == null || e.platform()) {
            throw new ObjectDoesNotExistException(who + ": " + h);
        }
        if (e.type != h.type()) {
            throw new ObjectTypeChangedException(who + ": " + h);
        }
        if (onlyIfNotInUse && ClassHandleNatives.loaded(e.index) != null) {
            throw new ObjectInUseException(who + ": " + h + " is loaded");
        }
        Store.drop(e, who);
    }

    /** The flag bits selected by flag; with set, first sets them to those of value. */
    static int flags(Handle h, int flag, boolean set, int value, String who) throws ObjectTypeChangedException {
        Entry e = entry(h, who);
        int flags = e.flags;
        if (set) {
            flags = (flags & ~flag) | (value & flag);
            Store.setFlags(e.index, flags);
        }
        return flags & flag;
    }

    static byte[] getMD5(Handle h, String who) throws ObjectTypeChangedException {
        try {
            return MessageDigest.getInstance("MD5").digest(data_(h, who));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The type of the object stored under the handle's index; NONEXISTENT if there is none. */
    static int getTrueType(Handle h) {
        Entry e = Store.entry(h.index);
        return e == null ? Handle.NONEXISTENT : e.type;
    }

    static boolean hasExecutePrivilege(Handle h, int ownerNumber, boolean[] withGrant, String who)
        throws ObjectTypeChangedException {
        return Store.hasExecute(entry(h, who), ownerNumber, withGrant);
    }

    /**
     * The index of the object of that type, name (Java or short) and schema, 0 if none; the name
     * and schema become those of the object found (through a synonym, or of a SYS class asked
     * for in PUBLIC). allowSys changes nothing: the stand-in hides no SYS object.
     */
    static long lookup(String[] namep, CHAR[] schemap, int type, boolean allowSys, String who) {
        Dictionary.Principal owner = Dictionary.byName(schemap[0].toString());
        Entry e = owner == null ? null : Store.lookup(namep[0], owner.number, type);
        if (e == null) {
            return 0L;
        }
        namep[0] = e.name;
        if (e.owner != owner.number) {
            schemap[0] = Schema.lookup(e.owner).name();
        }
        return e.index;
    }

    static int objn(Handle h, String who) throws ObjectTypeChangedException {
        return (int) entry(h, who).index;
    }

    static int resolve(Handle h, String who) throws ModifyPermissionException, ObjectTypeChangedException {
        Entry e = entry(h, who);
        if (!Store.mayModify(e.owner) && !e.platform()) {
            throw new ModifyPermissionException(who + ": no privilege to resolve " + h);
        }
        return Store.resolve(e);
    }

    /** The stored resolver as patterns[0] and numbers[0]; its number of pairs, 0 if it has none. */
    static int resolver(Handle h, String[][] patterns, int[][] numbers, String who) throws ObjectTypeChangedException {
        Entry e = entry(h, who);
        if (e.resolver == null) {
            return 0;
        }
        Resolver r = Store.resolverOf(e);
        patterns[0] = r.patterns();
        numbers[0] = r.ownerNumbers();
        return patterns[0].length;
    }

    static void setExecutePrivilege(Handle h, int ownerNumber, boolean onOff, boolean withGrant, String who)
        throws ModifyPermissionException, ObjectTypeChangedException {
        Store.setExecute(entry(h, who), ownerNumber, onOff, withGrant, who);
    }

    static void setResolver(Handle h, String[] patterns, int[] numbers, String who) throws ObjectTypeChangedException {
        Store.setResolver(entry(h, who), Store.resolverText(patterns, numbers));
    }

    static int status(Handle h, String who) throws ObjectTypeChangedException {
        Entry e = Store.entry(h.index);
        if (e == null) {
            return Handle.NONEXISTENT;
        }
        if (e.type != h.type()) {
            throw new ObjectTypeChangedException(who + ": " + h);
        }
        return Store.hasExecute(e, Session.current().currentUser(), null) ? e.status : Handle.UNAUTHORIZED;
    }
}
