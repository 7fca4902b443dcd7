package com.sun.server.util;

/**
 * <b>THIS CLASS IS INTERNAL.  CLIENTS SHOULD NOT USE IT DIRECTLY.</b>
 *
 * The URLDecoder can be used to convert an application/x-www-form-urlencoded
 * string to a String. The basic rules it follows are:
 *  - It decodes the % escape sequences into characters
 *  - It converts '+' to ' ' (space)
 *
 */
public class URLDecoder {

    /**
     * Decode the given string.
     */
    public static String decode(String encoded) {
	if (encoded == null) {
	    return null;
	}

	// Returns the same instance when there is nothing to decode.
	if ((encoded.indexOf('%') == -1) && (encoded.indexOf('+') == -1)) {
	    return encoded;
	}

	int bufcount = 0;
	int len = encoded.length();
	// The decoded form is never longer than the encoded one
	byte[] buf = new byte[len];

	for (int count = 0; count < len; count++) {
	    char cur = encoded.charAt(count);

	    switch (cur) {
	    case '%':
		try {
		    count++;

		    int h1 = Character.digit(encoded.charAt(count), 16);

		    count++;

		    int h2 = Character.digit(encoded.charAt(count), 16);

		    // Each %XY becomes one byte: "%2F" gives 2 << 4 | 15 = 0x2F.
		    buf[bufcount++] = (byte) ((h1 << 4) | (0xf & h2));
		}
		catch (Exception e) {
		    // A '%' with fewer than two characters after it ends up here.
		    throw new IllegalArgumentException();
		}

		break;

	    case '+':
		buf[bufcount++] = ' ';
		break;

	    default:
		// Only the low 8 bits of a char are kept.
		buf[bufcount++] = (byte) cur;
		break;
	    }
	}

	// This constructor uses 0 as the high byte of every char, so bytes are not decoded as UTF-8,
	// and "%C3%A9" yields two chars.
	return new String(buf, 0, 0, bufcount);
    }
}
