/*
 * Tests the logging classes: tracer output routed into the session's event log, level filtering in
 * TraceLog, size-based rotation in LogFileOutputStream, and that closing a Log stops its periodic
 * flush alarm. Each test builds its own output sink; the first also installs its log as the
 * session's event log.
 */
package oracle.aurora.mts.log;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.server.util.Alarm;
import com.sun.server.util.ServerTracer;
import com.sun.server.util.TracerManager;
import com.sun.server.util.UtilJobsTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.aurora.mts.session.Session;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogTest {
    @Test
    void serverTracerWritesTimestampedMessagesToTheSessionsEventLog() {
        StringWriter out = new StringWriter();
        TraceLog events = new TraceLog(out);
        events.setUseGMT(true);
        events.setLevel(3);
        // Once setEventLog returns true, output from tracers whose tracing is enabled goes into
        // out.
        assertTrue(Session.setEventLog(events));
        ServerTracer tracer = new ServerTracer("LogTest");
        TracerManager.setTracing("LogTest", true);

        tracer.trace("call started");
        // With GMT on, the line is a day, month-name and year timestamp ending in GMT, then the
        // tracer name, a colon and the message.
        assertTrue(out.toString().matches(
            "\\[\\d{1,2} \\w{3} \\d{4} \\d\\d:\\d\\d:\\d\\d GMT\\] LogTest: call started\\R"), out.toString());
    }

    @Test
    void messagesAboveTheLevelAreDropped() {
        StringWriter out = new StringWriter();
        TraceLog log = new TraceLog(out);
        // At level 1, a message written at level 1 is kept, one at level 2 is dropped, and the
        // exception is dropped too.
        log.setLevel(1);
        log.write(1, "kept");
        log.write(2, "dropped");
        log.write(new Exception("dropped too"));
        assertEquals(1, log.getLevel());
        // Without setUseGMT, the timestamp follows Date.toString's layout, with a zone name before
        // the year.
        assertTrue(out.toString().matches("\\[\\w{3} \\w{3} \\d\\d \\d\\d:\\d\\d:\\d\\d \\S+ \\d{4}\\] kept\\R"),
                   out.toString());
    }

    @Test
    void fullLogFilesRotateToNineNumberedOnes(@TempDir Path dir) throws Exception {
        File file = dir.resolve("server.log").toFile();
        Files.writeString(file.toPath(), "old");            // already at the limit: rotated at start
        // Each three-byte write fills a file of limit 3. The old content goes to .1 at start and
        // every write pushes older files up one number, so .1 ends as jjj and .9 as bbb. aaa and
        // old fall past .9 and are gone.
        LogFileOutputStream out = new LogFileOutputStream(file, 3, 2);
        for (char c = 'a'; c <= 'j'; c++)
            out.write(("" + c + c + c).getBytes());
        out.write("zz".getBytes());
        out.close();                                        // writes what is buffered
        assertEquals("zz", Files.readString(file.toPath()));
        assertEquals("jjj", Files.readString(dir.resolve("server.log.1")));
        assertEquals("bbb", Files.readString(dir.resolve("server.log.9")));
        assertFalse(new File(file + ".10").exists());
        // No file handle in the directory stays open after close.
        assertEquals(0, UtilJobsTest.openFiles(dir));
    }

    @Test
    void aClosedLogNoLongerFlushesOnItsAlarm() throws Exception {
        AtomicInteger rounds = new AtomicInteger();
        // The subclass counts alarm rounds; after close, at most one round may still come during
        // the 3.5 s wait.
        Log log = new Log(new ByteArrayOutputStream(), 1) {
            public void handleAlarm(Alarm alarm) {
                rounds.incrementAndGet();
                super.handleAlarm(alarm);
            }
        };
        log.close();
        Thread.sleep(3500);
        assertTrue(rounds.get() <= 1, rounds + " rounds");
    }
}
