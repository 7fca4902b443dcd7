package com.sun.server.util;

/**
 * Thrown when a pattern given to a RegexpPool is not one it can match.
 */
public class REException extends Exception {
    public REException(String s) {
	super(s);
    }
}
