/*
 * Checks a condition and, when it is false, writes a labelled line to standard error. assert_ then
 * throws IllegalArgumentException, and each of the three audit checks throws its own shared
 * AuditException instance. possibleBug and softAssert only report and return normally. trace
 * prints unconditionally.
 */
package com.sun.server.util;

/*
Debug class implements assertions and audits.
A failed assertion or audit is reported through showErrorLine,
and the hard checks throw an exception.
*/

public class Debug {
    public static final int level = 0;

    public static final boolean AssertOn = false;
    public static final boolean SoftAssertOn = false;
    public static final boolean SoftErrorOn = false;
    public static final boolean DetectPossibleBugs = false;

    public static final int AuditLevel = 1;

    private static final boolean DebugTraceOn = false;

	public static void assert_(boolean condition) throws IllegalArgumentException {
		assert_(condition, null);
	}

    /**
     * A null msg adds nothing after the label, so assert_(false) prints just the label; the thrown
     * exception has no message, so the text exists only on standard error.
     */
    public static void assert_(boolean condition, String msg) throws IllegalArgumentException {
        if (!condition) {
            showErrorLine("Assert Failure: " + (msg == null
                ? ""
                : msg));
            throw new IllegalArgumentException();
        }
    }


    public static void criticalAudit(boolean condition) throws AuditException {
        criticalAudit(condition, null);
    }

    public static void criticalAudit(boolean condition, String msg) throws AuditException {
        if (!condition) {
            showErrorLine("Critical Audit Failure: " + (msg == null
                ? ""
                : msg));
            // A shared instance, so its stack trace is the one captured when AuditException was
            // initialized, not this call site.
            throw AuditException.CriticalFailure;
        }
    }


    public static void generalAudit(boolean condition) throws AuditException {
        generalAudit(condition, null);
    }

    public static void generalAudit(boolean condition, String msg) throws AuditException {
        if (!condition) {
            showErrorLine("General Audit Failure: " + (msg == null
                ? ""
                : msg));
            throw AuditException.GeneralFailure;
        }
    }


    public static void initAudit(boolean condition) throws AuditException {
        initAudit(condition, null);
    }

    public static void initAudit(boolean condition, String msg) throws AuditException {
        // Failed initialization maps to Uninitialized, in the same way general failures map to
        // GeneralFailure.
        if (!condition) {
            showErrorLine("Init Audit Failure: " + (msg == null
                ? ""
                : msg));
            throw AuditException.Uninitialized;
        }
    }


    public static void possibleBug(boolean condition) {
        possibleBug(condition, null);
    }

    public static void possibleBug(boolean condition, String msg) {
        if (!condition) {
            showErrorLine("Possible Bug: " + (msg == null
                ? ""
                : msg));
        }
    }

    /**
     * Every report passes through here as one raw line to standard error; the one-argument
     * printMessage adds no prefix.
     */
    private static void showErrorLine(String msg) {
	ErrorFormatter.printMessage(msg);
    }


    public static void softAssert(boolean condition) {
        softAssert(condition, null);
    }

    public static void softAssert(boolean condition, String msg) {
        if (!condition) {
            showErrorLine("Soft Assert Failure: " + (msg == null
                ? ""
                : msg));
        }
    }

    /**
     * Unlike the checks, prints on every call, with an empty text after the label for null.
     */
    public static void trace(String msg) {
	showErrorLine("Debug: " + (msg == null ? "" : msg));
    }

    public static void trace(String msg, Throwable t) {
        trace(msg);
    }
}
