/*
 * Checks the rows that TableWriter leaves in its table. Each writer gets its own id, larger than
 * the one before. Each of its writes here becomes rows numbered from 1, and a write longer than
 * 4000 characters is split over rows. A write made after the call ends still lands under the same
 * id and next line number.
 */
package oracle.aurora.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import oracle.aurora.memoryManager.EndOfCallRegistry;
import oracle.jdbc.driver.OracleDriver;
import org.junit.jupiter.api.Test;

class TableWriterTest {

    @Test
    void writersPutTheirTextInNumberedRowsUnderTheirOwnIds() throws Exception {
        String table = "TW_TEST";
        TableWriter.delete(table);
        TableWriter.create(table);
        TableWriter first = new TableWriter(table);
        first.write("one");
        first.write("x".repeat(4500));
        EndOfCallRegistry.endOfCall();  // the call ends; the writer goes on in the next one
        first.write("two");
        first.close();
        TableWriter second = new TableWriter(table);
        second.write("three");
        second.close();

        Connection c = new OracleDriver().defaultConnection();
        List<String> rows = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        try (ResultSet r = c.createStatement().executeQuery("select id, line, text from TW_TEST order by id, line")) {
            while (r.next()) {
                // Each id is replaced by its order of first appearance, 0 or 1, so the expected
                // rows do not depend on the real id values.
                if (!ids.contains(r.getLong(1))) {
                    ids.add(r.getLong(1));
                }
                rows.add(ids.indexOf(r.getLong(1)) + ":" + r.getInt(2) + ":" + r.getString(3).length());
            }
        }
        // Each entry is writer:line:length. For example, "0:2:4000" is the first writer's second
        // row, holding 4000 characters.
        assertEquals(List.of("0:1:3", "0:2:4000", "0:3:500", "0:4:3", "1:1:5"), rows);
        assertTrue(ids.get(0) > 0 && ids.get(1) > ids.get(0));

        // delete drops the table itself, and the user_tables query then finds no row for it.
        TableWriter.delete(table);
        try (ResultSet r = c.createStatement().executeQuery("select table_name from user_tables where table_name = 'TW_TEST'")) {
            assertFalse(r.next());
        }
    }
}
