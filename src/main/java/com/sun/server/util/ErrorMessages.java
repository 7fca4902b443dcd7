package com.sun.server.util;

/**
 * Static methods for processing error messages in a consistent fashion.
 * Uses ErrorFormatter to print messages.  Each message is printed with a
 * localized prefix that points out the severity of the problem.
 * 
 * <pre>
 * <p>
 * Examples:
 * <code>
 *        ErrorMessages.setMessagePrefix("Config"):
 *        ...
 *        ErrorMessages.error("Can't find " + name);
 *        ErrorMessages.warning("Can't find " + name);
 *        ErrorMessages.message("Can't find " + name);
 * </code>
 * </pre>
 * 
 * @see ErrorFormatter
 */
public class ErrorMessages
extends ErrorFormatter
{
    
	private static LocalStringManagerImpl localStrings;

	/**
     * Print an error message.
     */
    public static void error(String msg) {
        printMessage (localStrings().getLocalString ("utils.error", "ERROR"), msg);
    }    

    /**
     * Print an error message and a stack trace of an exception.
     */
    public static void error(String msg, Throwable t) {
        printMessage (localStrings().getLocalString ("utils.error", "ERROR"), msg);
        t.printStackTrace();
    }    

    /**
     * Print a fatal error message.
     */
    public static void fatalError(String msg, int exit_code) {
        printMessage (localStrings().getLocalString ("utils.fatal", "UNRECOVERABLE ERROR"), msg);
	// System.exit ends the JVM, so nothing after a fatalError call runs.
	System.exit (exit_code);
    }    

    /**
     * Print a fatal error message and a stack trace of an exception.
     */
    public static void fatalError(String msg, Throwable t, int exit_code) {
	printMessage (localStrings().getLocalString ("utils.fatal", "UNRECOVERABLE ERROR"), msg);
        t.printStackTrace();
	System.exit (exit_code);
    }    

    /**
     * The manager is created on first use and reused afterwards. Each severity label is looked up
     * by key, with the English text as the fallback.
     */
    protected static LocalStringManagerImpl localStrings() {
		if (localStrings == null) {
			localStrings = new LocalStringManagerImpl(ErrorMessages.class);
		}

		return localStrings;
    }

	/**
     * Print a message.
     */
    public static void message(String msg) {
        // Passes no severity label, unlike error() and warning().
        printMessage (null, msg);
    }    

	/**
     * Set the prefix for messages.
     */
    public static void setMessagePrefix(String prefix) {
        // messagePrefix is a static field of ErrorFormatter, so the new prefix applies to every
        // later message from any caller.
        messagePrefix = prefix;
    }    


    /**
     * Print a warning message.
     */
    public static void warning(String msg) {
        printMessage (localStrings().getLocalString ("utils.warning", "WARNING"), msg);
    }
    
    /**
     * Print a warning message and a stack trace of an exception.
     */
    public static void warning(String msg, Throwable t) {
        printMessage (localStrings().getLocalString ("utils.warning", "WARNING"), msg);
	t.printStackTrace();
    }

}
