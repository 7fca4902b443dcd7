/*
 * Stands in for the VM behind the native method of HotLoader (bound by the agent,
 * standin.agent.NativeBinder): saving a class's state for hot loading records the class in
 * SYS.KERNEL$HOT_LOADED (standin.kernel.Store); this JVM keeps no state image.
 */
package oracle.aurora.vm;

import standin.kernel.Store;

class HotLoaderNatives {
    static boolean save0(Class cl) {
        Store.noteHotLoaded(cl.getName());
        return true;
    }
}
