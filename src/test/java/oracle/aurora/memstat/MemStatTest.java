/*
 * Tests the memory statistics report. The command-line run scans class statics and writes an HTML
 * base report with pages for the nodes. Bad output locations are refused with messages. A report
 * scheduled through the runtime appears only when the end-of-call registry fires. The instance API
 * analyzes a given root, totals sizes, marks cycles and escapes object text in the HTML.
 */
package oracle.aurora.memstat;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import oracle.aurora.memoryManager.EndOfCallRegistry;
import oracle.aurora.util.JRIExtensions;
import oracle.aurora.vm.OracleRuntime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The memory statistics report: the program, its errors, at end of call, the instance API. */
class MemStatTest {
    @TempDir Path dir;

    static class Item {}

    /**
     * Five holders, each with a seven-slot Item array, give known counts: 5 holders and 5 Item
     * arrays, 35 slots in all.
     */
    static class Holder {
        static Holder[] all = new Holder[5];
        static {
            for (int i = 0; i < all.length; i++)
                all[i] = new Holder();
        }
        Item[] items = new Item[7];
        Object back;
    }

    String read(String name) throws Exception {
        return Files.readString(dir.resolve(name));
    }

    @Test
    void programReportsTheStaticsOfTheLoadedClasses() throws Exception {
        // Touching Holder initializes its class, so its statics are among those the program scans.
        Holder.all.getClass();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            // The arguments are the output directory, the report base name and a third word. The
            // report is written to rep.htm and rep0.htm.
            MemStat.main(new String[] { dir.toString(), "rep", "stats" });
        } finally {
            System.setOut(old);
        }
        String o = out.toString();
        assertTrue(o.startsWith("Analyzing all class static fields...\nWriting base report: rep.htm ...\n"
                                + "Writing node report: rep0.htm ..."), o);
        assertTrue(o.contains("samples: "), o);
        String rep = read("rep.htm");
        assertTrue(rep.contains("<td align=right>sessionSize:</td><td>"), rep);
        assertTrue(rep.contains("Totals (call:session:permanent)"));
        String holder = Holder.class.getName();
        int size = oracle.aurora.util.ClassDescription.describe(Holder.class).instSize;
        // Sizes appear as call:session:permanent. Statics count as session space, so holders show
        // 0:5:0 and five times their instance size.
        assertTrue(rep.contains("<tr><td>" + holder + "</td><td>0:5:0</td><td>0:" + 5 * size + ":0</td>"), rep);
        int slot = JRIExtensions.getFieldSize(Item.class);
        // For Item[], the columns give the count, the bytes of all 35 slots, and the bytes of the
        // 7 slots of one array.
        assertTrue(rep.contains("<tr><td>" + Item.class.getName() + "[]</td><td>0:5:0</td><td>0:" + 35 * slot
                                + ":0</td><td>0:" + 7 * slot + ":0</td>"), rep);
        assertTrue(rep.contains("<caption align=top><b>Roots for " + holder + "</b></caption>"));
        // The root table links the field all to its node page by object id. Nested class names
        // contain '$', which is escaped for the regex.
        assertTrue(rep.matches("(?s).*<tr><td>all</td>\n<td><a href=\"rep\\d+\\.htm#OBJID:\\d+\">\\d+:S0 "
                               + holder.replace("$", "\\$") + "\\[5\\]</a>.*"), rep);
        assertTrue(read("rep0.htm").contains("<caption><b>Results</b></caption>"));
    }

    @Test
    void directoryMustBeWritableDirectory() throws Exception {
        File file = Files.createFile(dir.resolve("f")).toFile();
        // An existing file is refused as the directory, and a directory under a file cannot be
        // made.
        RuntimeException e = assertThrows(RuntimeException.class, () -> MemStat.writeDump(file.getPath(), "x"));
        assertEquals(file.getPath() + " should be a directory", e.getMessage());
        String sub = new File(file, "sub").getPath();
        e = assertThrows(RuntimeException.class, () -> MemStat.writeDump(sub, "x"));
        assertEquals("Cannot make directory: " + sub, e.getMessage());
    }

    @Test
    void scheduledReportIsWrittenAtEndOfCall() throws Exception {
        // Scheduling writes nothing yet; the report appears when endOfCall runs.
        OracleRuntime.scheduleMemStat(dir.toString(), "eoc");
        assertFalse(Files.exists(dir.resolve("eoc.htm")));
        EndOfCallRegistry.endOfCall();
        assertTrue(read("eoc.htm").contains("MemStat Results"));
    }

    @Test
    void rootTotalsCountEachObjectOnceAndMarkCycles() throws Exception {
        // root[1].back points back at the root array, forming a cycle.
        Holder[] root = { new Holder(), new Holder() };
        root[1].back = root;
        MemStat ms = new MemStat(false);
        // The nodes are the root array, both holders and their two Item arrays, five in all. The
        // root's total is their summed sizes, all of it in session space, with the back reference
        // counted once.
        MemStatResult r = ms.analyzeRoot(root);
        ms.finishAnalysis();
        MemStatResult[] results = ms.getResults();
        assertEquals(5, results.length);
        int total = 0;
        for (MemStatResult x : results)
            total += JRIExtensions.getObjectSize(x.node);
        assertArrayEquals(new int[] { 0, total, 0 }, r.totalSize);
        assertSame(r, results[0]);
        // Only the second element, whose back field leads to the root, is marked circular.
        assertTrue(r.circularities[1]);
        assertFalse(r.circularities[0]);
        // Analyzing another root after the analysis is finished is expected to throw.
        assertThrows(RuntimeException.class, () -> ms.analyzeRoot(new Object()));
        ms.writeHTMLReport(dir.toFile(), "inst");
        String inst = read("inst0.htm");
        // The back link points at object 0 on the same page and is tagged [circ].
        assertTrue(inst.contains("<tr><td>back</td>\n<td><a href=\"inst0.htm#OBJID:0\">0:S0 "
                                              + Holder.class.getName() + "[2]</a> [circ]</td>"), inst);
    }

    @Test
    void anObjectsTextIsShownAsTextInTheReport() throws Exception {
        MemStat ms = new MemStat(false);
        // The toString text contains markup, which must appear escaped so it shows as text.
        ms.analyzeRoot(new Object[] { new Object() { public String toString() { return "<b>a & b</b>"; } } });
        ms.finishAnalysis();
        ms.writeHTMLReport(dir.toFile(), "text");
        String text = read("text0.htm");
        assertTrue(text.contains("<td>&lt;b&gt;a &amp; b&lt;/b&gt;</td>"), text);
        assertFalse(text.contains("<b>a"), text);
    }
}
