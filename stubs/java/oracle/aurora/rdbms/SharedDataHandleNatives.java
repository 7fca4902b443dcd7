/*
 * Stands in for the database kernel behind the native methods of SharedDataHandle (bound by the
 * agent, standin.agent.NativeBinder): shared data, stored serialized in the kernel stand-in's
 * store (standin.kernel.Store); each access gives a copy of the stored object.
 */
package oracle.aurora.rdbms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import oracle.sql.CHAR;
import standin.kernel.Dictionary;
import standin.kernel.Store;

class SharedDataHandleNatives {
    private static final int REPLACE = 0x1;
    private static final int FIXED_IN_SESSION = 0x2;

    static void create(String name, CHAR schemaName, Object root, int options, HandleHolder holder, String description)
        throws NameInUseException, WouldReplaceException, ModifyPermissionException {
        Dictionary.Principal owner = Dictionary.byName(schemaName.toString());
        if (owner == null) {
            throw new IllegalArgumentException(description + ": no schema " + schemaName);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(root);
        } catch (IOException e) {
            throw new IllegalArgumentException(description + ": " + e, e);
        }
        long index = Store.create(owner.number, name, Store.SHARED_DATA, bytes.toByteArray(), null, 0,
                                  (options & FIXED_IN_SESSION) != 0 ? Handle.FIXED_IN_SESSION : 0, null, 0,
                                  (options & REPLACE) != 0, description);
        HandleNatives.fill(holder, Store.entry(index));
    }

    /** A copy of the stored object; its classes are found as the caller's would be. */
    static Object access(SharedDataHandle h, int options) throws ClassNotFoundException {
        byte[] bytes = Store.content(h.index);
        if (bytes == null) {
            throw new ClassNotFoundException(h + " does not exist");
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    try {
                        return super.resolveClass(desc);
                    } catch (ClassNotFoundException e) {
                        return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader());
                    }
                }
            }) {
            return in.readObject();
        } catch (IOException e) {
            throw new IllegalStateException(h + ": " + e, e);
        }
    }
}
