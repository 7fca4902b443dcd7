package oracle;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Stand-in for the VM's RAW argument type, in which the database hands bytes to Java and takes
 * them back.
 */
public class OracleRaw {
    private final byte[] bytes;

    public OracleRaw(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getOracleBytes() {
        return bytes;
    }

    public InputStream getOracleStream() {
        return new ByteArrayInputStream(bytes);
    }
}
