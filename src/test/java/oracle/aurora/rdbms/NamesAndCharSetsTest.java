/*
 * Checks two groups of DbmsJava helpers against the running database. The first is the mapping
 * between long Java class names and short names that fit in 30 bytes of UTF-8. The second is
 * conversion of text between the database, national and named character sets. The name test
 * round-trips a name with non-ASCII letters and a quote, and the set test looks up set ids by name
 * and converts bytes both ways.
 */
package oracle.aurora.rdbms;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import oracle.OracleRaw;
import org.junit.jupiter.api.Test;

class NamesAndCharSetsTest {
    /**
     * The name holds non-ASCII letters and a single quote, so longNameForSQL has both to escape.
     * It is longer than 30 bytes, so shortName has to shorten it.
     */
    private static final String LONG = "oracle/aurora/rdbms/test/Grössenänderung'sVeryLongClassName";

    @Test
    void longJavaNamesRoundTripThroughShortNames() {
        String s = DbmsJava.shortName(LONG);
        assertTrue(s.getBytes(StandardCharsets.UTF_8).length <= 30, s);
        // Calling shortName again gives the same short name, so a short name can be derived again
        // instead of being stored.
        assertEquals(s, DbmsJava.shortName(LONG));
        assertEquals(LONG, DbmsJava.longName(s));
        // Each non-ASCII character becomes a backslash and the four hex digits of its code point
        // (ö is U+00F6). The single quote is doubled, as a SQL string literal needs.
        assertEquals("oracle/aurora/rdbms/test/Gr\\00F6ssen\\00E4nderung''sVeryLongClassName",
                     DbmsJava.longNameForSQL(s));
        // A name that already fits is its own short name and its own long name.
        assertEquals("Short", DbmsJava.shortName("Short"));
        assertEquals("Short", DbmsJava.longName("Short"));
        // Names are exact: another case is another name.
        String upper = LONG.toUpperCase();
        assertEquals(upper, DbmsJava.longName(DbmsJava.shortName(upper)));
        // A lowercased short name is not one that shortName produced, so longName hands it back
        // unchanged.
        assertEquals(s.toLowerCase(), DbmsJava.longName(s.toLowerCase()));
    }

    @Test
    void textConvertsBetweenTheDatabaseNationalAndNamedSets() {
        int latin1 = DbmsJava.namedCharSetID("WE8ISO8859P1");
        // The test database uses AL32UTF8 as its character set and AL16UTF16 as its national set;
        // an unknown set name gives id 0.
        assertEquals(DbmsJava.namedCharSetID("AL32UTF8"), DbmsJava.databaseCharSetID());
        assertEquals(DbmsJava.namedCharSetID("AL16UTF16"), DbmsJava.nCharSetID());
        assertEquals(0, DbmsJava.namedCharSetID("NO_SUCH_SET"));

        byte[] e = DbmsJava.convertToCharBytes("é", latin1);
        assertArrayEquals(new byte[] { (byte) 0xE9 }, e);
        assertEquals("é", DbmsJava.convertToString(e, latin1));
        byte[] utf8 = "é€".getBytes(StandardCharsets.UTF_8);
        // The national set's bytes are UTF-16BE, so converting them to UTF-8 must give the same
        // bytes as Java's own encoder.
        assertArrayEquals(utf8, DbmsJava.convertToUtf8(new OracleRaw("é€".getBytes(StandardCharsets.UTF_16BE)),
                                                       DbmsJava.nCharSetID()).getOracleBytes());
        assertArrayEquals(utf8, DbmsJava.convertDatabaseCharsToUtf8(new OracleRaw(utf8)).getOracleBytes());
        // A character the target set lacks becomes its replacement character.
        assertArrayEquals(new byte[] { (byte) 0xE9, '?' },
                          DbmsJava.convertBetweenCharSets(new OracleRaw(utf8), -1, latin1).getOracleBytes());
    }
}
