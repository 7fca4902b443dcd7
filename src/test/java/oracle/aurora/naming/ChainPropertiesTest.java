/*
 * Checks lookup order in a ChainProperties: its own entries first, then each linked table in the
 * order added, with a Properties link's defaults reached only through getProperty.
 */
package oracle.aurora.naming;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ChainPropertiesTest {

    @Test
    void ownEntriesFirstThenLinksInOrder() {
        Hashtable first = new Hashtable();
        first.put("a", "first");
        first.put("b", "first");
        Properties defaults = new Properties();
        defaults.put("d", "default of second");
        Properties second = new Properties(defaults);
        second.put("b", "second");
        second.put("c", "second");

        ChainProperties chain = new ChainProperties(first);
        chain.add(second);
        chain.put("a", "own");

        assertEquals("own", chain.getProperty("a"));
        // b is in both links; first was linked at construction, before second, so it wins.
        assertEquals("first", chain.getProperty("b"));
        assertEquals("second", chain.getProperty("c"));
        assertEquals("default of second", chain.getProperty("d"));
        // With no entry anywhere, getProperty gives the default passed, or null without one.
        assertEquals("none", chain.getProperty("e", "none"));
        assertNull(chain.getProperty("e"));

        // get reads each link's own table only
        assertEquals("own", chain.get("a"));
        assertEquals("second", chain.get("c"));
        assertNull(chain.get("d"));
    }
}
