/*
 * Tests the map from paths to targets, loaded from property text, and the pattern pool beneath it.
 * The map is expected to look up keys despite doubled or trailing slashes and to pick the longest
 * prefix ending on a '/' boundary. It must also match suffix patterns, put the user name into a
 * home-directory target, and close a file that fails to load. After a reset, the pool hands out
 * each matching value, one per call, best first.
 */
package com.sun.server.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StringMatcherTest {
    @Test
    void loadGetMatchAndRemove() throws Exception {
        StringMatcher m = new StringMatcher(new ByteArrayInputStream(
            ("/=root\n/doc=docs\n/doc/api=api\n*.jsp=jsp\n/~=/home/$user/public\n/a*b=bad\n").getBytes()));
        // Doubled and trailing slashes do not stop the lookup of '/doc/api'.
        assertEquals("api", m.get("/doc//api/"));
        assertNull(m.get("/a*b"));                             // not a pattern the pool takes

        StringMatchResult r = m.match("/doc/api/index.html");  // longest match
        assertEquals("api", r.getTarget());
        assertEquals("/doc/api", r.getMatchedPath());
        assertEquals("/index.html", r.getRest());
        // '/doc/api' does not match '/doc/apis' because the match must end at a '/' or at the end
        // of the path.
        assertEquals("docs", m.match("/doc/apis").getTarget()); // only on a '/' boundary
        assertEquals("root", m.match("/docs").getTarget());
        assertEquals("jsp", m.match("/x/page.jsp").getTarget());
        // With '/~', the segment after '~' ("bravo") is put in place of $user, and the rest of the
        // path is appended.
        assertEquals("/home/bravo/public/docs/a.html", m.match("/~bravo/docs/a.html").getTarget());

        assertEquals("jsp", m.remove("*.jsp"));
        assertEquals("root", m.match("/x/page.jsp").getTarget());
        m.remove("/");
        m.remove("/doc");
        assertNull(m.match("/docs"));
        // Left are '/doc/api' and '/~'; '/a*b' was never added.
        assertEquals(2, m.size());
    }

    @Test
    void aFileThatFailsToLoadIsClosed(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("map.properties"), "/doc=docs\n=no path\n");
        assertThrows(RuntimeException.class, () -> new StringMatcher(file.toString()));
        // The second line has an empty key, so construction throws. No descriptor may remain open
        // under dir afterwards.
        assertEquals(0, UtilJobsTest.openFiles(dir));
    }

    @Test
    void poolHandsOutMatchesBestFirst() throws Exception {
        RegexpPool pool = new RegexpPool();
        pool.add("*", "any");
        pool.add("/a*", "prefix");
        pool.add("*/a", "suffix");
        pool.add("/a/b*", "longer");
        pool.add("/A", "exact");
        pool.add("/b*", "other");
        pool.add("/a/b*", "replaced");
        // A star is accepted only at one end; a star in the middle or at both ends is refused.
        assertThrows(REException.class, () -> pool.add("/a*b", "x"));
        assertThrows(REException.class, () -> pool.add("*a*", "x"));
        pool.reset();
        // With the first argument false, '/A' does not match '/a', so the best match is the prefix
        // pattern.
        assertEquals("prefix", pool.matchNext(false, "/a"));   // "/A" only ignoring case
        pool.reset();
        String[] expected = { "exact", "prefix", "suffix", "any", null };
        for (String e : expected) assertEquals(e, pool.matchNext(true, "/a"));
        pool.reset();
        // The second add of '/a/b*' replaced "longer". Deleting "*" returns its value and removes
        // it from the rest of this pass, so no match is left.
        assertEquals("replaced", pool.matchNext(false, "/a/bc"));
        assertEquals("prefix", pool.matchNext(false, "/a/bc"));
        assertEquals("any", pool.delete("*"));
        assertNull(pool.matchNext(false, "/a/bc"));

        RegexpPool targets = new RegexpPool();
        targets.add("/a/*", (RegexpTarget) rest -> "[" + rest + "]");
        targets.add("*.html", (RegexpTarget) rest -> "(" + rest + ")");
        targets.reset();
        assertEquals("(/a/x)", targets.matchNext(false, "/a/x.html"));
        assertEquals("[x.html]", targets.matchNext(false, "/a/x.html"));
    }
}
