package com.sun.server.util;

/**
 * Objects that Sort can order among their own kind.
 */
public interface Sortable {
    /**
     * Returns a negative value, 0 or a positive value as this object is
     * less than, equal to or greater than o.
     */
    public int compareTo(Object o);
}
