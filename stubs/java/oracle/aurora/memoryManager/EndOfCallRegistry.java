package oracle.aurora.memoryManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the VM's end-of-call registry. A callback registered during a call runs once,
 * when the call ends; the host stand-ins (the call runner, the server host) end each call by
 * calling endOfCall().
 */
public class EndOfCallRegistry {
    private static final List<Object[]> pending = new ArrayList<>();

    public static void registerCallback(Callback callback) {
        registerCallback(callback, null);
    }

    public static synchronized void registerCallback(Callback callback, Object value) {
        pending.add(new Object[] {callback, value});
    }

    /**
     * Ends the current call: runs the callbacks registered so far in the order they came, and
     * forgets them. A callback registered while they run belongs to the next call.
     */
    public static void endOfCall() {
        List<Object[]> due;
        synchronized (EndOfCallRegistry.class) {
            due = new ArrayList<>(pending);
            pending.clear();
        }
        for (Object[] entry : due) {
            ((Callback) entry[0]).act(entry[1]);
        }
    }
}
