/*
 * Stands in for the VM behind the native methods of OracleClassLoader (bound by the agent,
 * standin.agent.NativeBinder): which loader each class of the store was given
 * (ClassHandleNatives records it when it defines a class).
 */
package oracle.aurora.rdbms;

class OracleClassLoaderNatives {
    static ClassLoader assignedLoader(Class c) {
        return ClassHandleNatives.loaderOf(c);
    }

    /** Records a class of the store that the loader loaded, unless it has a loader already. */
    static void noteLoadedClass(OracleClassLoader loader, Class c) {
        ClassHandleNatives.noteLoader(c, loader);
    }
}
