package oracle.sql;

import java.nio.charset.Charset;

import standin.kernel.CharSets;

/**
 * Stand-in for the database driver's character sets: a database character set number and the
 * Java charset that encodes it, as the kernel stand-in (standin.kernel.CharSets) knows them. -1
 * is the database's own character set, AL32UTF8 unless its setting says otherwise.
 */
public class CharacterSet {
    public static final int DEFAULT_CHARSET = -1;

    private final int id;
    private final Charset charset;

    private CharacterSet(int id, Charset charset) {
        this.id = id;
        this.charset = charset;
    }

    public static CharacterSet make(int id) {
        int n = id == DEFAULT_CHARSET ? CharSets.databaseId() : id;
        return new CharacterSet(n, CharSets.charset(n));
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
