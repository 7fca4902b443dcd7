package com.sun.server.util.regexp;

/**
 * A RESyntaxException is thrown when the regular expression specified is 
 * invalid.
 * <p>
 * For example <samp>[]</samp> without an object in this matching expression.
 */
public class RESyntaxException extends Exception {
    /**
     * The message is passed unchanged to Exception as its detail message.
     */
    public RESyntaxException(String s) {
	super(s);
    }
}
