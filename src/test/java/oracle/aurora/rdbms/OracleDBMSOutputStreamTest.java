/*
 * Checks that OracleDBMSOutputStream.setStreams sends System.out and System.err into the
 * dbms_output buffer of the session's default connection. Each printed line is cut into buffer
 * lines of at most 255 bytes. The lines are then read back with dbms_output.get_line until it
 * reports that none are left.
 */
package oracle.aurora.rdbms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.driver.OracleDriver;
import org.junit.jupiter.api.Test;

class OracleDBMSOutputStreamTest {

    @Test
    void printedLinesGoToTheOutputBufferInLinesOfAtMost255Bytes() throws Exception {
        Connection c = new OracleDriver().defaultConnection();
        CallableStatement enable = c.prepareCall("begin dbms_output.enable(:1); end;");
        enable.setInt(1, 100000);
        // The buffer is enabled first, because dbms_output ignores lines written while it is
        // disabled.
        enable.execute();
        PrintStream out = System.out;
        PrintStream err = System.err;
        try {
            // setStreams replaces the global streams, so the finally block puts the originals back
            // for the tests that follow.
            OracleDBMSOutputStream.setStreams(100000);
            System.out.println("hello");
            // 300 characters ended by println give buffer lines of 255 and 45. The 510 y's give
            // two lines of 255, and the print and println on err join into one line.
            System.out.print("x".repeat(300));
            System.out.println();
            System.out.println("y".repeat(510));
            System.err.print("part");
            System.err.println(" end");
        } finally {
            System.setOut(out);
            System.setErr(err);
        }

        CallableStatement getLine = c.prepareCall("begin dbms_output.get_line(:1, :2); end;");
        getLine.registerOutParameter(1, Types.VARCHAR);
        getLine.registerOutParameter(2, Types.NUMERIC);
        List<String> lines = new ArrayList<>();
        // get_line sets its second argument to 0 while it returns a line and to nonzero once the
        // buffer is empty, which ends the loop.
        for (getLine.execute(); getLine.getInt(2) == 0; getLine.execute()) {
            lines.add(getLine.getString(1));
        }
        assertEquals(List.of("hello", "x".repeat(255), "x".repeat(45), "y".repeat(255), "y".repeat(255), "part end"), lines);
    }
}
