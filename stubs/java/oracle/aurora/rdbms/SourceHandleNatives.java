/*
 * Stands in for the database kernel behind the native methods of SourceHandle (bound by the
 * agent, standin.agent.NativeBinder): stores sources (UTF-8 text) in the kernel stand-in's store
 * (standin.kernel.Store).
 */
package oracle.aurora.rdbms;

import java.util.List;

import standin.kernel.Store;
import standin.kernel.Store.Entry;

class SourceHandleNatives {
    static void create(byte[] UTF8Source, String name, int schemaNumber, String[] patterns, int[] ownerNumbers,
                       boolean definers, boolean replace, HandleHolder holder, String addition)
        throws NameInUseException, WouldReplaceException, ModifyPermissionException {
        long index = Store.create(schemaNumber, name, Store.SOURCE, UTF8Source,
                                  Store.resolverText(patterns, ownerNumbers), 0, definers ? Handle.DEFINERS : 0,
                                  null, 0, replace, addition);
        HandleNatives.fill(holder, Store.entry(index));
    }

    /** Holders of the classes (classesp) or resources derived from the source. */
    static HandleHolder[] derivees(SourceHandle h, boolean classesp, String caller) throws ObjectTypeChangedException {
        List<Entry> derived = Store.derivees(HandleNatives.entry(h, caller).index,
                                             classesp ? Store.CLASS : Store.RESOURCE);
        HandleHolder[] holders = Handle.holders(derived.size());
        for (int i = 0; i < holders.length; i++) {
            HandleNatives.fill(holders[i], derived.get(i));
        }
        return holders;
    }
}
