/*
 * Writes text to a table with TableWriter, first with one writer and then with a second, and reads
 * it back through TableReader as a single character stream. The stream must match both writers'
 * text in the order written.
 */
package oracle.aurora.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.Reader;
import java.io.StringWriter;

import oracle.jdbc.driver.OracleDriver;
import org.junit.jupiter.api.Test;

class TableReaderTest {

    @Test
    void readsBackWhatTheWritersWrote() throws Exception {
        String table = "TR_TEST";
        TableWriter.delete(table);
        TableWriter.create(table);
        try {
            // The middle line has 4100 characters, more than one 4000-character row holds, so the
            // text spans several rows.
            String text = "first line\n" + "y".repeat(4100) + "\nlast";
            TableWriter writer = new TableWriter(table, 100);
            writer.write(text);
            writer.close();
            // The second writer's text is read back straight after the first writer's.
            writer = new TableWriter(table);
            writer.write("\nsecond writer");
            writer.close();

            StringWriter read = new StringWriter();
            try (Reader reader = new TableReader(new OracleDriver().defaultConnection(), table)) {
                reader.transferTo(read);
            }
            assertEquals(text + "\nsecond writer", read.toString());
        } finally {
            TableWriter.delete(table);
        }
    }
}
