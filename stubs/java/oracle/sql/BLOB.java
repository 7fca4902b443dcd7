package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * Stand-in for the database driver's BLOB: the bytes of a binary large object. What is written to
 * its output stream overwrites the value from its start and is stored when the stream is closed;
 * the JDBC stand-in stores a BLOB it read from a table back into that table's row.
 */
public class BLOB extends Datum {

    public BLOB(byte[] bytes) {
        super(bytes);
    }

    public InputStream getBinaryStream() throws SQLException {
        return new ByteArrayInputStream(shareBytes());
    }

    public OutputStream getBinaryOutputStream() throws SQLException {
        return new ByteArrayOutputStream() {
            private boolean closed;

            public void close() throws IOException {
                if (closed) {
                    return;
                }
                closed = true;
                byte[] old = shareBytes();
                byte[] value = new byte[Math.max(old.length, count)];
                System.arraycopy(old, 0, value, 0, old.length);
                System.arraycopy(buf, 0, value, 0, count);
                try {
                    store(value);
                } catch (SQLException e) {
                    throw new IOException(e.getMessage(), e);
                }
            }
        };
    }

    /** Takes the new value; the JDBC stand-in also writes it to the row the BLOB came from. */
    protected void store(byte[] value) throws SQLException {
        setShareBytes(value);
    }
}
