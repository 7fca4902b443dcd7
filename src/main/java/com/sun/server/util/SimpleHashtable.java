package com.sun.server.util;

import java.util.Hashtable;

/**
 * A plain table of keys to values; synchronized like Hashtable, which it is.
 */
public class SimpleHashtable extends Hashtable {
    public SimpleHashtable() {
	super();
    }
}
