package oracle.aurora.memoryManager;

/**
 * Stand-in for the VM's end-of-call hook: what the VM runs when the database ends a call.
 */
public interface Callback {
    /** Runs at the end of the call, with the value given when the callback was registered. */
    void act(Object value);
}
