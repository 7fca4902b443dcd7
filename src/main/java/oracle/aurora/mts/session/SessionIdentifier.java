package oracle.aurora.mts.session;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A session identifier is an object that uniquely identifies a session.
 * By uniquely, it means that if any two Sessions have equal identifiers,
 * that is the same session.
 */

public interface SessionIdentifier {

    /**
     * Converts the identifier to a byte array.
     *
     * @return the identifier as a sequence of bytes.
     */
    
    public byte[] toByteArray();

    /**
     * Converts the identifier to an ASCII string.
     *
     * @return the identifier as a string.
     */
    
    public String toAsciiString();

    /**
     * Converts the identifier to a byte sequence by
     * storing it on an output stream.
     *
     * @param os an OutputStream on which to store the data.
     */

    public void outputOn(OutputStream os) throws IOException;

}
