/*
 * Stands in for the database kernel's character sets: the database's names and numbers of the
 * sets it supports, the Java charsets that encode them, the database character set (setting
 * db.charset / DB_CHARSET, default AL32UTF8) and the national one (db.ncharset / DB_NCHARSET,
 * default AL16UTF16), and conversions between them. In a conversion, a set is given by its
 * number or by -1 (the database's), -2 (the national), -3 (UTF-8), -4 (the set of CHAR values,
 * which is the database's). Characters a set cannot hold become its replacement character.
 */
package standin.kernel;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class CharSets {
    /** Name, number, Java charset; the first of a Java charset is the one its Java names give. */
    private static final Object[][] SETS = {
        {"AL32UTF8", 873, StandardCharsets.UTF_8},
        {"UTF8", 871, StandardCharsets.UTF_8},
        {"AL16UTF16", 2000, StandardCharsets.UTF_16BE},
        {"WE8ISO8859P1", 31, StandardCharsets.ISO_8859_1},
        {"US7ASCII", 1, StandardCharsets.US_ASCII},
    };

    private CharSets() {
    }

    public static int databaseId() {
        return setting("db.charset", "DB_CHARSET", "AL32UTF8");
    }

    public static int nationalId() {
        return setting("db.ncharset", "DB_NCHARSET", "AL16UTF16");
    }

    private static int setting(String property, String variable, String fallback) {
        String name = Session.setting(property, variable, fallback);
        int id = id(name);
        if (id == 0) {
            throw new IllegalStateException("unknown character set " + name + " in setting " + variable);
        }
        return id;
    }

    /** The database's names of the sets. */
    public static String[] names() {
        String[] names = new String[SETS.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = (String) SETS[i][0];
        }
        return names;
    }

    /** The number of the set of that database or Java name (case aside); 0 if none. */
    public static int id(String name) {
        if (name == null) {
            return 0;
        }
        for (Object[] set : SETS) {
            if (((String) set[0]).equals(name.toUpperCase(Locale.ROOT))) {
                return (Integer) set[1];
            }
        }
        try {
            Charset java = Charset.forName(name);
            for (Object[] set : SETS) {
                if (set[2].equals(java)) {
                    return (Integer) set[1];
                }
            }
        } catch (IllegalArgumentException e) {
            // not a Java name either
        }
        return 0;
    }

    /** The Java charset of a set given as in a conversion. */
    public static Charset charset(int id) {
        int n = id == -1 || id == -4 ? databaseId() : id == -2 ? nationalId() : id == -3 ? 873 : id;
        for (Object[] set : SETS) {
            if ((Integer) set[1] == n) {
                return (Charset) set[2];
            }
        }
        throw new IllegalArgumentException("unknown character set id " + id);
    }

    public static String decode(byte[] bytes, int id) {
        return bytes == null ? null : new String(bytes, charset(id));
    }

    public static byte[] encode(String text, int id) {
        return text == null ? null : text.getBytes(charset(id));
    }

    public static byte[] convert(byte[] bytes, int from, int to) {
        return encode(decode(bytes, from), to);
    }
}
