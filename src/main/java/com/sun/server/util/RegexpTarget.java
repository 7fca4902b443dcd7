package com.sun.server.util;

/**
 * A target in a RegexpPool that builds the value of each match itself.
 */
public interface RegexpTarget {
    /**
     * Called when the pattern of this target matches; remainder is the part
     * of the string that the '*' of the pattern matched ("" for a literal).
     */
    public Object found(String remainder);
}
