package oracle.sql;

/**
 * Stand-in for the database driver's base of SQL values: a value kept as the bytes of its SQL
 * form.
 */
public abstract class Datum {
    private byte[] bytes;

    protected Datum(byte[] bytes) {
        this.bytes = bytes;
    }

    /** The value's own bytes, not a copy. */
    public byte[] shareBytes() {
        return bytes;
    }

    protected void setShareBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
