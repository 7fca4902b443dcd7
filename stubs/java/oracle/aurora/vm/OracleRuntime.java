package oracle.aurora.vm;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.reflect.InvocationTargetException;

import oracle.aurora.memoryManager.Callback;
import oracle.aurora.memoryManager.EndOfCallRegistry;

/**
 * Stand-in for the VM's runtime interface to the database session, over the JDK. The stand-in's
 * session is this Java VM: ending the session ends the VM, the session's memory is the VM's heap.
 */
public final class OracleRuntime {

    private static long sessionGCThreshold;
    private static boolean gcCheckRegistered = false;
    /** The session's memory limit: at first the VM's heap limit; the heap itself cannot change. */
    private static long maxMemorySize = Runtime.getRuntime().maxMemory();

    private OracleRuntime() {}

    /**
     * Prepares the end of the session: true when it may end now, false when the VM is already
     * shutting down (ending it again from there would never return).
     */
    public static boolean prepareToEndSession() {
        Thread probe = new Thread();
        try {
            Runtime.getRuntime().addShutdownHook(probe);
            Runtime.getRuntime().removeShutdownHook(probe);
            return true;
        } catch (IllegalStateException shuttingDown) {
            return false;
        }
    }

    /** Ends the session: the one the server host (oracle.aurora.net.Host) runs, else this VM. */
    public static void exitSession(int status) {
        if (!oracle.aurora.net.Host.endHostedSession(status))
            Runtime.getRuntime().exit(status);
    }

    /** The memory the session uses now, in bytes: the VM's used heap. */
    public static long getSessionSize() {
        Runtime rt = Runtime.getRuntime();
        return rt.totalMemory() - rt.freeMemory();
    }

    /** The size of the new space, where objects start out, in bytes: the VM's eden spaces. */
    public static long getNewspaceSize() {
        long size = 0;
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans())
            if (pool.getName().contains("Eden"))
                size += pool.getUsage().getCommitted();
        return size;
    }

    /** Whether objects start out in a new space: whether the VM's collector has an eden. */
    public static boolean newspaceEnabled() {
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans())
            if (pool.getName().contains("Eden"))
                return true;
        return false;
    }

    /** The size of the table of interned strings: 0, the JDK shows no figure of it. */
    public static long getInternTableSize() {
        return 0;
    }

    /**
     * The memory an object lives in: 0 call, 1 session, 2 permanent. Classes are permanent; every
     * other object lives in the session, as this VM keeps no memory of its own per call.
     */
    public static int memtype(Object obj) {
        return obj instanceof Class ? 2 : 1;
    }

    /** The space within its memory type that holds an object: this VM has one per type, 0. */
    public static int memcode(Object obj) {
        return 0;
    }

    public static synchronized long getMaxMemorySize() {
        return maxMemorySize;
    }

    public static synchronized void setMaxMemorySize(long bytes) {
        maxMemorySize = bytes;
    }

    /** Sets the session size, in bytes, above which garbage is collected at the end of each call. */
    public static synchronized void setSessionGCThreshold(long bytes) {
        sessionGCThreshold = bytes;
        if (!gcCheckRegistered) {
            gcCheckRegistered = true;
            EndOfCallRegistry.registerCallback(new Callback() {
                public void act(Object value) {
                    synchronized (OracleRuntime.class) {
                        if (getSessionSize() > sessionGCThreshold)
                            System.gc();
                    }
                    EndOfCallRegistry.registerCallback(this);
                }
            });
        }
    }

    /**
     * Schedules a memory statistics report into directory path, files named after base, at the
     * end of the current call (the project's oracle.aurora.memstat.MemStat.writeDumpAtEOC).
     */
    public static void scheduleMemStat(String path, String base) {
        try {
            Class.forName("oracle.aurora.memstat.MemStat")
                 .getMethod("writeDumpAtEOC", String.class, String.class)
                 .invoke(null, path, base);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("cannot schedule memory statistics", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("memory statistics are not in this build", e);
        }
    }
}
