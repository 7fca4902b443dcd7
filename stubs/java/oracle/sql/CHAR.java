package oracle.sql;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * Stand-in for the database driver's CHAR value: text kept as bytes in a database character set
 * (null: the database's own). Two CHARs are equal when their text is.
 */
public class CHAR extends Datum {
    private final CharacterSet charSet;

    public CHAR(byte[] bytes, CharacterSet charSet) {
        super(bytes);
        this.charSet = charSet == null ? CharacterSet.make(CharacterSet.DEFAULT_CHARSET) : charSet;
    }

    public CHAR(String text, CharacterSet charSet) throws SQLException {
        this(encode(text, charSet), charSet);
    }

    private static byte[] encode(String text, CharacterSet charSet) throws SQLException {
        if (text == null) {
            throw new SQLException("null text for CHAR");
        }
        CharacterSet cs = charSet == null ? CharacterSet.make(CharacterSet.DEFAULT_CHARSET) : charSet;
        return text.getBytes(cs.charset());
    }

    /** The length in bytes. */
    public long getLength() {
        return shareBytes() == null ? 0 : shareBytes().length;
    }

    public String toString() {
        return shareBytes() == null ? null : new String(shareBytes(), charSet.charset());
    }

    public boolean equals(Object other) {
        if (!(other instanceof CHAR)) {
            return false;
        }
        CHAR that = (CHAR) other;
        return charSet.equals(that.charSet) ? Arrays.equals(shareBytes(), that.shareBytes())
                                            : String.valueOf(this).equals(String.valueOf(that));
    }

    public int hashCode() {
        return String.valueOf(this).hashCode();
    }
}
