package com.sun.server.util;

import java.util.StringTokenizer;

/**
 * Conversions between list strings and arrays.
 */
public class TypeUtil {
    /**
     * Splits list at any of the characters in delims. Empty items are
     * skipped: "a,,b" with "," gives {"a", "b"}.
     */
    public static String[] stringToArray(String list, String delims) {
	StringTokenizer st = new StringTokenizer(list, delims);
	String[] result = new String[st.countTokens()];
	for (int i = 0; i < result.length; i++) {
	    result[i] = st.nextToken();
	}
	return result;
    }
}
