/*
 * Stands in for the VM's introspection interface: its loaded classes, the sizes of objects and
 * fields, array lengths and field values. Over the JDK's reflection and the Instrumentation of
 * the host agent (standin.agent.NativeBinder, started by -javaagent).
 */
package oracle.aurora.util;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import standin.agent.NativeBinder;
import sun.misc.Unsafe;

public final class JRIExtensions {

    private static final Unsafe unsafe;
    static {
        try {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            unsafe = (Unsafe) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private JRIExtensions() {}

    /** True: the extensions are there. */
    public static boolean canLoad() {
        return true;
    }

    /**
     * The value of field f of obj (of its class for a static field). Null where the module system
     * keeps the field closed to this code, and for a static field of a class not initialized yet,
     * which reading would initialize.
     */
    public static Object getField(Object obj, Field f) {
        if (Modifier.isStatic(f.getModifiers())
            && unsafe.shouldBeInitialized(f.getDeclaringClass()))
            return null;
        if (!f.trySetAccessible())
            return null;
        try {
            return f.get(obj);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    public static Class[] getLoadedClasses() {
        return instrumentation().getAllLoadedClasses();
    }

    public static int getObjectSize(Object obj) {
        return (int) instrumentation().getObjectSize(obj);
    }

    /** Bytes of a field or array element of type cls: an array of 8 less an empty one, by 8. */
    public static int getFieldSize(Class cls) {
        Class type = cls.isPrimitive() ? cls : Object.class;
        return (getObjectSize(Array.newInstance(type, 8))
                - getObjectSize(Array.newInstance(type, 0))) / 8;
    }

    public static int getArrayLength(Object array) {
        return Array.getLength(array);
    }

    private static Instrumentation instrumentation() {
        Instrumentation inst = NativeBinder.instrumentation();
        if (inst == null)
            throw new IllegalStateException("the host agent is not running (-javaagent)");
        return inst;
    }
}
