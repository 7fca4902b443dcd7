/*
 * Stands in for the database kernel behind Compiler's native method: the session's switch of the
 * class verifier, which the kernel consults when it resolves classes (on at the session's start).
 */
package oracle.aurora.rdbms;

public class CompilerNatives {
    private static boolean verifierEnabled = true;

    /** Code 1 queries, 2 enables, 3 disables the verifier; the state before is returned. */
    static synchronized boolean optionController_(int code, int value) {
        boolean old = verifierEnabled;
        if (code == 2 || code == 3) {
            verifierEnabled = code == 2;
        }
        return old;
    }

    /** Whether the kernel verifies the classes it resolves in this session. */
    public static synchronized boolean verifierEnabled() {
        return verifierEnabled;
    }
}
