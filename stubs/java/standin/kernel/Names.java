/*
 * Stands in for the database kernel's names of Java objects. A database name holds at most 30
 * bytes (in the database character set); a longer Java name gets a short name that stands for
 * it: "/", 8 hex digits of its SHA-256, "_" and as much of its end as fits. The pair is kept in
 * SYS.KERNEL$LONG_NAME (stubs/db/kernel.sql), so every session finds the long name again.
 */
package standin.kernel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Names {
    private static final int MAX = 30;

    private Names() {
    }

    /** The short name of a long one (itself if it fits), in double quotes if alwaysQuote. */
    public static String shortName(String longName, boolean alwaysQuote) {
        if (longName == null) {
            return null;
        }
        String name = fits(longName) ? longName : Dictionary.shortNameOf(longName);
        for (int salt = 0; name == null; salt++) {
            String made = made(longName, salt);
            String taken = Dictionary.longNameOf(made);
            if (taken == null) {
                Dictionary.storeShortName(made, longName);
                name = made;
            } else if (taken.equals(longName)) {
                name = made;
            }
        }
        return alwaysQuote ? '"' + name.replace("\"", "\"\"") + '"' : name;
    }

    /** The long name a short name stands for; a name that stands for none is its own long name. */
    public static String longName(String shortName) {
        if (shortName == null) {
            return null;
        }
        String longName = Dictionary.longNameOf(shortName);
        return longName == null ? shortName : longName;
    }

    /**
     * The name fit for a SQL string literal given to unistr(): a quote is doubled, a backslash
     * and every character outside printable ASCII becomes a backslash and its 4 hex digits
     * (UTF-16).
     */
    public static String uEscape(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        for (char c : name.toCharArray()) {
            if (c == '\'') {
                b.append("''");
            } else if (c == '\\' || c < 0x20 || c > 0x7e) {
                b.append(String.format("\\%04X", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    private static boolean fits(String name) {
        return CharSets.encode(name, -1).length <= MAX;
    }

    private static String made(String longName, int salt) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256")
                .digest((salt == 0 ? longName : longName + "#" + salt).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String prefix = String.format("/%02x%02x%02x%02x_", digest[0], digest[1], digest[2], digest[3]);
        String tail = longName.substring(Math.max(0, longName.length() - (MAX - prefix.length())));
        while (!fits(prefix + tail)) {
            tail = tail.substring(1);
        }
        return prefix + tail;
    }
}
