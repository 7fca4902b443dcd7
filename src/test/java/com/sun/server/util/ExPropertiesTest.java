/*
 * Tests how a directory of property files becomes one configuration: reading typed values with
 * defaults, merging, and saving back over the original file with a backup kept. It also checks
 * that a file that cannot be read is reported on standard error while the other files still load.
 */
package com.sun.server.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExPropertiesTest {
    @TempDir Path dir;

    @Test
    void configurationLoadTypedValuesMergeAndSave() throws Exception {
        Files.writeString(dir.resolve("systemDefaults.properties"), "port=80\ndebug=true\n");
        Path server = dir.resolve("server.properties");
        // The file mixes a comment, a blank line, a repeated key, a backslash continuation and a
        // line with spaces before '#', so each parsing rule is checked.
        Files.writeString(server, "# server\nname=one\n\nname=two\nlist=a,\\\n   b\n  #x=1\nport=8080\n");
        ExProperties p = ExProperties.getConfiguration(dir.toString());
        assertEquals("two", p.getProperty("name"));          // last occurrence wins
        assertEquals("a,b", p.getProperty("list"));          // continuation, trimmed
        assertEquals("1", p.getProperty("  #x"));            // '#' only in column 1
        assertEquals(8080, p.getProperty("port", 0));
        assertTrue(p.getProperty("debug", false));           // from systemDefaults
        assertEquals(5L, p.getProperty("missing", 5L));

        ExProperties more = new ExProperties();
        more.setProperty("name", "three");
        more.setProperty("size", 12);
        p.merge(more);
        p.setProperty("flag", false);
        p.remove("list");
        // Saving keeps the existing lines in place, and both name lines take the merged value. The
        // list lines drop out. The new keys flag and size are written at positions the check does
        // not fix, so they are stripped before comparing and checked separately.
        p.save(server.toString(), null);
        assertEquals("# server\nname=three\n\nname=three\n  #x=1\nport=8080\n",
            Files.readString(server).replaceAll("(flag=false|size=12)\n", ""));
        assertTrue(Files.readString(server).contains("size=12\n"));
        assertTrue(Files.readString(server).contains("flag=false\n"));
        // The previous contents are kept in a .bak copy, which still holds the removed
        // continuation.
        assertTrue(Files.readString(dir.resolve("server.properties.bak")).contains("list=a,\\\n"));
        // Reloading through the File overload reads back the integer that was saved.
        assertEquals(12, ExProperties.getConfiguration(dir.toFile()).getProperty("size", 0));
    }

    @Test
    void unreadableFileIsReportedAndTheRestLoads() throws Exception {
        // A directory named like a property file cannot be read as one, which gives the error
        // case.
        Files.createDirectory(dir.resolve("bad.properties"));
        Files.writeString(dir.resolve("good.properties"), "k=v\n");
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        // Standard error is captured so the report can be checked. It is restored in finally even
        // if loading throws.
        System.setErr(new PrintStream(err, true));
        ExProperties p;
        try {
            p = ExProperties.getConfiguration(dir.toFile());
        } finally {
            System.setErr(old);
        }
        assertEquals("v", p.getProperty("k"));
        assertTrue(err.toString().startsWith("JavaServer ERROR: Cannot load property file bad.properties in "
            + dir + ": "), err.toString());
    }
}
