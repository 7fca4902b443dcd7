/*
 * Stands in for the database kernel behind the native method of ReferencingHandle (bound by the
 * agent, standin.agent.NativeBinder): the classes a stored class refers to
 * (standin.kernel.Store).
 */
package oracle.aurora.rdbms;

import java.util.ArrayList;
import java.util.List;

import standin.kernel.Store;
import standin.kernel.Store.Entry;

class ReferencingHandleNatives {
    /**
     * The names a class refers to (namesOnly), or holders of the classes they resolve to through
     * its resolver (names that resolve to none are left out); null for shared data, which refers
     * to no class names.
     */
    static Object[] referencedClasses(ReferencingHandle h, boolean namesOnly, String where)
        throws ObjectTypeChangedException {
        Entry e = HandleNatives.entry(h, where);
        if (e.type != Store.CLASS) {
            return null;
        }
        List<String> names = Store.references(e.index);
        if (namesOnly) {
            return names.toArray(new String[0]);
        }
        List<HandleHolder> holders = new ArrayList<>();
        for (String name : names) {
            Entry ref = Store.resolveName(name, e);
            if (ref != null) {
                HandleHolder holder = new HandleHolder();
                HandleNatives.fill(holder, ref);
                holders.add(holder);
            }
        }
        return holders.toArray(new HandleHolder[0]);
    }
}
