/*
 * Tests the small server helpers one job at a time: named tracers, console messages, bean
 * properties set from a property set, sorting, stream copying, URL decoding, OS detection, jar
 * creation and extraction, and the debug checks. The stderr helper swaps System.err around a body
 * and restores it even when the body throws. openFiles counts this process's descriptors that
 * point into a directory, so tests can check that files were closed. It reads /proc/self/fd, so it
 * needs a Linux-style proc file system.
 */
package com.sun.server.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import sun.tools.jar.Manifest;

/** The small helpers, one test each. */
public class UtilJobsTest {
    @TempDir Path dir;

    /**
     * Like Runnable, but the body may throw checked exceptions.
     */
    interface Body { void run() throws Exception; }

    /**
     * Returns everything written to System.err while body ran. The stream flushes automatically,
     * so printed lines reach the buffer.
     */
    static String stderr(Body body) throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            body.run();
        } finally {
            System.setErr(old);
        }
        return err.toString();
    }

    @Test
    void tracersAreSwitchedByName() throws Exception {
        Tracer a = new Tracer("T.a"), a2 = new Tracer("T.a"), b = new Tracer("T.b");
        List<Object> seen = new ArrayList<>();
        // The test expects the observer to receive first the tracer itself, then an array holding
        // the message and a null.
        a.addObserver((o, arg) -> seen.add(arg));
        String err = stderr(() -> {
            // The names are separated by spaces and may name tracers not yet created, such as
            // T.later.
            TracerManager.setTracing("T.a T.later", true);
            a.trace("hello");
            b.trace("not shown");
        });
        assertEquals("T.a: hello\n", err);
        // Tracing is switched by name, so a2, a separate tracer with the same name, is on as well.
        assertTrue(a2.isTracing() && TracerManager.isTracing("T.a"));
        assertFalse(b.isTracing());
        assertEquals(a, seen.get(0));
        assertArrayEquals(new Object[] { "hello", null }, (Object[]) seen.get(1));
        assertTrue(new Tracer("T.later").isTracing());
        TracerManager.setTracing("T.off", false);
        assertFalse(new Tracer("T.off").isTracing());
        // b was created but never switched on, yet it is listed.
        assertTrue(Collections.list(TracerManager.listTracers()).contains("T.b"));
    }

    @Test
    void consoleMessagesCarryPrefixAndSeverity() throws Exception {
        String err = stderr(() -> {
            ErrorMessages.error("disk full");
            ErrorMessages.warning("low");
            ErrorMessages.message("hi");
            ErrorMessages.setMessagePrefix("Config");
            ErrorMessages.error("bad");
            // The prefix is global state, so it is set back for the tests that follow.
            ErrorMessages.setMessagePrefix("JavaServer");
        });
        assertEquals("JavaServer ERROR: disk full\nJavaServer WARNING: low\nJavaServer: hi\nConfig ERROR: bad\n", err);
    }

    /**
     * Each setter stores its argument in the public field of the same name, so the test can read
     * back what every setter received.
     */
    public static class Bean {
        public int port; public String name; public String[] hosts; public int[] ids; public boolean on; public double ratio;
        public void setPort(int port) { this.port = port; }
        public void setName(String name) { this.name = name; }
        public void setHosts(String[] hosts) { this.hosts = hosts; }
        public void setIds(int[] ids) { this.ids = ids; }
        public void setOn(boolean on) { this.on = on; }
        public void setRatio(double ratio) { this.ratio = ratio; }
    }

    @Test
    void beanPropertiesAreSetFromProperties() throws Exception {
        Properties p = new Properties();
        p.put("srv.port", "8080");
        p.put("srv.name", "web");
        // Empty items in a list are dropped: "a,,b" gives two hosts.
        p.put("srv.hosts", "a,,b");
        p.put("srv.ids", "1,2");
        // The expected result shows that the boolean value is read without regard to case.
        p.put("srv.on", "TRUE");
        // This key lacks the "srv." prefix and is ignored, so ratio stays 0.0.
        p.put("ratio", "0.5");
        Bean bean = new Bean();
        BeansUtil.setProperties(bean, p, "srv");
        assertEquals(8080, bean.port);
        assertEquals("web", bean.name);
        assertArrayEquals(new String[] { "a", "b" }, bean.hosts);
        assertArrayEquals(new int[] { 1, 2 }, bean.ids);
        assertTrue(bean.on);
        assertEquals(0.0, bean.ratio);
    }

    static class Version implements Sortable {
        final int n;
        Version(int n) { this.n = n; }
        public int compareTo(Object o) { return n - ((Version) o).n; }
    }

    @Test
    void quickSortOrdersLikeObjects() {
        Object[] s = { "b", "C", "a", "B" };
        // After the case-insensitive sort, 'a' is first and 'C' last; the relative order of 'b'
        // and 'B' is not checked.
        Sort.quickSort(s, Sort.CASE_INSENSITIVE);
        assertEquals("a", s[0]);
        assertEquals("C", s[3]);
        Object[] i = { 3, Integer.MIN_VALUE, 2, 1 };
        // The count 3 limits sorting to the first three elements, so the trailing 1 stays in
        // place.
        Sort.quickSort(i, 3, Sort.CASE_SENSITIVE);     // the first three only
        assertArrayEquals(new Object[] { Integer.MIN_VALUE, 2, 3, 1 }, i);
        Version[] v = { new Version(2), new Version(0), new Version(1) };
        Sort.quickSort(v);
        assertEquals("012", "" + v[0].n + v[1].n + v[2].n);
    }

    @Test
    void streamsAreCopied() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new ByteArrayInputStream("0123456789".getBytes());
        // Each call copies at most the given count and returns the bytes moved, or -1 once input
        // is exhausted. Here that is 4, then the remaining 6 of the 10 asked, then -1.
        assertEquals(4, StreamUtils.copyStream(in, out, 4));
        assertEquals(6, StreamUtils.copyStream(in, out, 10));
        assertEquals(-1, StreamUtils.copyStream(in, out, 10));
        // This overload takes a flag instead of a limit and returns the 3 bytes of "abc".
        assertEquals(3, StreamUtils.copyStream(new ByteArrayInputStream("abc".getBytes()), out, true));
        assertEquals("0123456789abc", out.toString());
    }

    @Test
    void urlsAreDecodedAndOsIsKnown() {
        assertEquals("a b/cA", URLDecoder.decode("a+b%2Fc%41"));
        // Each %XX becomes one char of that byte value, so a two-byte UTF-8 sequence gives two
        // chars.
        assertEquals("\u00c3\u00a9", URLDecoder.decode("%C3%A9"));     // one char per byte
        // A '%' without two following hex digits is rejected.
        assertThrows(IllegalArgumentException.class, () -> URLDecoder.decode("100%"));
        String name = System.getProperty("os.name");
        try {
            System.setProperty("os.name", "Solaris");
            // OS keeps its answer until it is reset, so reset follows each change of os.name. The
            // finally block restores the real name for later tests.
            OS.reset();
            assertTrue(OS.isSunOS() && OS.isUnix());
            // "Solaris" is reported under the name SunOS and counts as Unix.
            assertEquals("SunOS", OS.getOSName());
            System.setProperty("os.name", "Windows NT");
            OS.reset();
            assertTrue(OS.isWindows() && !OS.isUnix());
        } finally {
            System.setProperty("os.name", name);
            OS.reset();
        }
        assertEquals(name.equals("Linux"), OS.isLinux());
    }

    @Test
    void jarsAreCreatedUnjarredAndRead() throws Exception {
        Path root = Files.createDirectories(dir.resolve("root/sub"));
        Files.writeString(dir.resolve("root/a.txt"), "A");
        Files.writeString(root.resolve("b.txt"), "BB");
        File jar = dir.resolve("t.jar").toFile();
        // The jar holds the root directory by its own name, with a directory entry for sub. Each
        // file gets a manifest section carrying a SHA-256 digest.
        JarUtil.createJar(jar, dir.resolve("root").toFile(), new Manifest());
        try (JarFile jf = new JarFile(jar)) {
            assertNotNull(jf.getEntry("root/sub/"));
            assertEquals(2, jf.getEntry("root/sub/b.txt").getSize());
            assertEquals("[root/a.txt, root/sub/b.txt]",
                new java.util.TreeSet<>(jf.getManifest().getEntries().keySet()).toString());
            assertNotNull(jf.getManifest().getAttributes("root/a.txt").getValue("SHA-256-Digest"));
        }
        File to = dir.resolve("out").toFile();
        JarUtil.unjar(jar, to);
        assertEquals("BB", Files.readString(to.toPath().resolve("root/sub/b.txt")));
        try (InputStream in = JarUtil.extractFile(jar, "root/a.txt")) {
            assertEquals("A", new String(in.readAllBytes()));
        }
        // A missing entry gives null, not an exception. After this, no file in dir may remain
        // open.
        assertNull(JarUtil.extractFile(jar, "nothing"));
        assertEquals(0, openFiles(dir));
        File evil = dir.resolve("evil.jar").toFile();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(evil))) {
            // An entry whose name climbs out with '..' must make unjar throw and leave nothing
            // outside the target.
            z.putNextEntry(new ZipEntry("../escaped.txt"));
            z.write('x');
        }
        assertThrows(java.io.IOException.class, () -> JarUtil.unjar(evil, to));
        assertFalse(dir.resolve("escaped.txt").toFile().exists());
        // A plain file given in place of the source directory is refused.
        assertThrows(java.io.IOException.class, () -> JarUtil.createJar(jar, dir.resolve("root/a.txt").toFile(), null));
    }

    /** The number of this process's open files in dir. */
    public static long openFiles(Path dir) throws IOException {
        // The path is resolved to its real path because descriptor links name real paths, not
        // aliases of a temporary directory.
        Path real = dir.toRealPath();
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).startsWith(real);
                } catch (IOException gone) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    void failedChecksAreReported() throws Exception {
        String err = stderr(() -> {
            // assert_ throws IllegalArgumentException, and the critical and init audits throw the
            // shared AuditException constants. A passing generalAudit prints nothing, while
            // softAssert and possibleBug only print.
            assertThrows(IllegalArgumentException.class, () -> Debug.assert_(false, "x > 0"));
            assertSame(AuditException.CriticalFailure, assertThrows(AuditException.class, () -> Debug.criticalAudit(false, "pool")));
            assertSame(AuditException.Uninitialized, assertThrows(AuditException.class, () -> Debug.initAudit(false)));
            Debug.generalAudit(true, "never");
            Debug.softAssert(false);
            Debug.possibleBug(false, "odd");
        });
        // A check given no message prints its label followed by empty text.
        assertEquals("Assert Failure: x > 0\nCritical Audit Failure: pool\nInit Audit Failure: \n"
            + "Soft Assert Failure: \nPossible Bug: odd\n", err);
    }
}
