/*
 * Stands in for the database kernel behind the native method of ResourceHandle (bound by the
 * agent, standin.agent.NativeBinder): stores resources in the kernel stand-in's store
 * (standin.kernel.Store).
 */
package oracle.aurora.rdbms;

import standin.kernel.Store;

class ResourceHandleNatives {
    static void create(byte[] data, String name, int ownerNumber, boolean replace, HandleHolder holder,
                       String description)
        throws NameInUseException, WouldReplaceException, ModifyPermissionException {
        long index = Store.create(ownerNumber, name, Store.RESOURCE, data, null, 0, 0, null, 0, replace, description);
        HandleNatives.fill(holder, Store.entry(index));
    }
}
