package oracle.sql;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the database driver's character sets: a database character set number and the
 * Java charset that encodes it. -1 is the database's own character set: that of the kernel
 * stand-in (standin.kernel.CharSets), AL32UTF8 unless its setting says otherwise.
 */
public class CharacterSet {
    public static final int DEFAULT_CHARSET = -1;
    public static final int US7ASCII_CHARSET = 1;
    public static final int WE8ISO8859P1_CHARSET = 31;
    public static final int UTF8_CHARSET = 871;
    public static final int AL32UTF8_CHARSET = 873;
    public static final int AL16UTF16_CHARSET = 2000;

    private final int id;
    private final Charset charset;

    private CharacterSet(int id, Charset charset) {
        this.id = id;
        this.charset = charset;
    }

    public static CharacterSet make(int id) {
        switch (id) {
        case DEFAULT_CHARSET: return make(standin.kernel.CharSets.databaseId());
        case AL32UTF8_CHARSET: return new CharacterSet(AL32UTF8_CHARSET, StandardCharsets.UTF_8);
        case UTF8_CHARSET: return new CharacterSet(UTF8_CHARSET, StandardCharsets.UTF_8);
        case US7ASCII_CHARSET: return new CharacterSet(id, StandardCharsets.US_ASCII);
        case WE8ISO8859P1_CHARSET: return new CharacterSet(id, StandardCharsets.ISO_8859_1);
        case AL16UTF16_CHARSET: return new CharacterSet(id, StandardCharsets.UTF_16BE);
        default: throw new IllegalArgumentException("unknown character set " + id);
        }
    }

    Charset charset() {
        return charset;
    }

    public boolean equals(Object other) {
        return other instanceof CharacterSet && ((CharacterSet) other).id == id;
    }

    public int hashCode() {
        return id;
    }
}
