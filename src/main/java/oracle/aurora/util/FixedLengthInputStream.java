package oracle.aurora.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most a given number of bytes from another stream and then reports end of stream.
 * Closing it leaves the other stream open, so the bytes after it can still be read there.
 */
public class FixedLengthInputStream extends InputStream
{
    private InputStream in;
    private int left;

    public FixedLengthInputStream(InputStream in, int len) {
	this.in = in;
	this.left = len;
    }

    public int read() throws IOException {
	if (left <= 0)
	    return -1;
	int c = in.read();
	if (c != -1)
	    left--;
	return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
	if (len == 0)
	    return 0;
	if (left <= 0)
	    return -1;
	int n = in.read(b, off, Math.min(len, left));
	if (n > 0)
	    left -= n;
	return n;
    }

    public int available() throws IOException {
	return Math.min(in.available(), Math.max(left, 0));
    }
}
