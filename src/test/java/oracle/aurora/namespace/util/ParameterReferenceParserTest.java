/*
 * Checks how the parser walks a vector of RefAddr entries: entries before the first group marker
 * belong to the group "", each address of type GROUP opens the group named by its value, and
 * groups start only in the order they appear. Each read names the group it expects and fails with
 * EndOfGroup when the next entry belongs elsewhere, or with ParameterFormatException when its type
 * or kind does not fit.
 */
package oracle.aurora.namespace.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.Vector;

import javax.naming.BinaryRefAddr;
import javax.naming.StringRefAddr;

import org.junit.jupiter.api.Test;

class ParameterReferenceParserTest {

    /**
     * The address type that marks the start of a group.
     */
    private static final String G = ParameterReferenceParser.GROUP;

    private static ParameterReferenceParser parser(Object... addrs) {
        Vector v = new Vector();
        for (Object a : addrs)
            v.addElement(a);
        return new ParameterReferenceParser(v);
    }

    private static StringRefAddr a(String type, String value) {
        return new StringRefAddr(type, value);
    }

    @Test
    void readsGroupsInOrder() throws Exception {
        ParameterReferenceParser p = parser(
            a("service.name", "svc"),
            a(G, "env"), a("env.x", "1"), a("env.y", "2"), a("class", "C"),
            a(G, "bin"), new BinaryRefAddr("data", new byte[] {1, 2}),
            a(G, "map"), a("/docs", " target "),
            a(G, "all"), a("k1", "v1"), a("k2", "v2"));

        assertEquals("svc", p.nextStringMatching("", "service.name"));
        // The next entry opens a group, so the unnamed group is over.
        assertThrows(EndOfGroup.class, () -> p.nextString(""));
        // bin comes after env, so it cannot be started yet and nothing is read.
        assertFalse(p.startGroup("bin"));
        assertTrue(p.startGroup("env"));
        // Collects the run of entries whose type starts with "env." and stops at class.
        assertEquals(Map.of("env.x", "1", "env.y", "2"), p.propertiesStartingWith("env", "env."));
        assertEquals("C", p.nextStringStartingWith("env", "cl"));
        assertThrows(EndOfGroup.class, () -> p.nextRefAddr("env"));

        assertTrue(p.startGroup("bin"));
        assertArrayEquals(new byte[] {1, 2}, p.nextBytesMatching("bin", "data"));

        assertTrue(p.startGroup("map"));
        // The value's spaces are trimmed and its type /docs is a prefix of the path, so the match
        // gives target.
        assertEquals("target", p.nextStringMatcher("map").match("/docs/a.html").getTarget());

        assertTrue(p.startGroup("all"));
        assertEquals(Map.of("k1", "v1", "k2", "v2"), p.properties("all"));
        assertThrows(EndOfGroup.class, () -> p.nextString("all"));
        assertFalse(p.startGroup("none"));
    }

    @Test
    void mismatchesLeaveTheAddressUnread() throws Exception {
        ParameterReferenceParser p = parser(a("x", "1"), new BinaryRefAddr("b", new byte[] {3}), a(G, "g"));

        // a wrong type name steps back; another group's name ends at once
        assertThrows(ParameterFormatException.class, () -> p.nextStringMatching("", "y"));
        assertThrows(ParameterFormatException.class, () -> p.nextRefAddrStartingWith("", "z"));
        // The next entry is x, which belongs to the unnamed group, not to g.
        assertThrows(EndOfGroup.class, () -> p.nextString("g"));
        // a start of a group that is not next reads nothing
        assertFalse(p.startGroup("g"));
        assertEquals("1", p.nextStringMatching("", "x"));

        // content of the wrong kind is refused
        assertThrows(ParameterFormatException.class, () -> p.nextString(""));
        assertTrue(p.startGroup("g"));
        // No address follows g, so a read in it finds the group already at its end.
        assertThrows(EndOfGroup.class, () -> p.nextBytes("g"));
    }
}
