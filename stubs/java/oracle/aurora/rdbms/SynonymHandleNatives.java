/*
 * Stands in for the database kernel behind the native methods of SynonymHandle (bound by the
 * agent, standin.agent.NativeBinder): synonyms, stored with their target's name and owner in the
 * kernel stand-in's store (standin.kernel.Store).
 */
package oracle.aurora.rdbms;

import java.lang.reflect.Field;

import oracle.sql.CHAR;
import standin.kernel.Store;
import standin.kernel.Store.Entry;

class SynonymHandleNatives {
    static void create(String name, int ownerNumber, CHAR target, int targetOwnerNumber, boolean replace,
                       HandleHolder holder, String addition)
        throws NameInUseException, WouldReplaceException, ModifyPermissionException {
        long index = Store.create(ownerNumber, name, Store.SYNONYM, null, null, 0, 0, target.toString(),
                                  targetOwnerNumber, replace, addition);
        HandleNatives.fill(holder, Store.entry(index));
    }

    /** The target's owner number, with the target's name put in the synonym's targetAsCHAR. */
    static int lookupTarget(SynonymHandle h, String addition) throws ObjectTypeChangedException {
        Entry e = HandleNatives.entry(h, addition);
        try {
            Field f = SynonymHandle.class.getDeclaredField("targetAsCHAR");
            f.setAccessible(true);
            f.set(h, new CHAR(e.target, null));
        } catch (ReflectiveOperationException | java.sql.SQLException x) {
            throw new IllegalStateException(x);
        }
        return e.targetOwner;
    }
}
