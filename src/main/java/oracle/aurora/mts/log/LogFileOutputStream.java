/*
 * Buffers bytes in memory and appends them to a log file, rotating the file into numbered backups
 * when it reaches a size limit. The constructor creates the directory if needed and checks the
 * file. It also rotates an oversized file at startup and opens the file at its end. The array
 * write path counts bytes and calls rolloverFile once the limit is reached. The synchronized
 * write, flush and close methods share buf and count.
 */
package oracle.aurora.mts.log;

import com.sun.server.util.LocalStringManagerImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class LogFileOutputStream extends OutputStream {

    protected static LocalStringManagerImpl localStrings;

    /**
     * Holds pending bytes; count is how many are in use. A zero-length buffer sends write(int)
     * straight to the file.
     */
    protected byte buf[];

    protected int count;

    /**
     * Bytes accepted since the last rollover, buffered ones included; rolloverFile resets it.
     */
    long written = 0;

    File outfile;

    /**
     * Size limit in bytes; 0 turns rotation off.
     */
    long rollover;

    final int NUMFILES = 9;

    private FileOutputStream out;

    public LogFileOutputStream(File outfile) throws IOException {
	// Defaults: rotate at 100000 bytes, with a 512-byte buffer.
	this(outfile, 100000, 512);
    }

    public LogFileOutputStream(File outfile, long rollover, int size)
	    throws IOException {
	buf = new byte[size];
	this.rollover = rollover;
	this.outfile = outfile;
	File logDir = outfile.getAbsoluteFile().getParentFile();
	if (!logDir.exists()) {
	    logDir.mkdirs();
	    if (!logDir.exists()) {
		throw new FileNotFoundException(localStrings()
			.getLocalString("los.cannot_create_dir",
				"Cannot create log directory {0}. Make sure "
				+ "that the parent directory has the "
				+ "correct permissions", new Object[] { logDir }));
	    }
	}
	if (outfile.exists()) {
	    if (!outfile.canWrite()) {
		throw new FileNotFoundException(localStrings().getLocalString(
			"los.cannot_write",
			"Cannot write to log file {0}. Make sure "
			+ "that the  file has the correct permissions",
			new Object[] { outfile }));
	    }
	    if (outfile.isDirectory()) {
		throw new FileNotFoundException(
			localStrings().getLocalString("los.is_dir_write",
				"Cannot write to log file {0} because it is "
				+ "a directory, not a file",
				new Object[] { outfile }));
	    }
	}

	// check if we have to roll the file on startup
	if ((rollover != 0) && (outfile.length() >= rollover)) {
	    rolloverFile();
	}

	// open through RandomAccessFile so writing starts at the end of the file
	RandomAccessFile raf = null;
	try {
	    raf = new RandomAccessFile(outfile, "rw");
	} catch (IOException e) {
	    throw new FileNotFoundException(
		    localStrings()
		    .getLocalString("los.cannot_write",
			    "Cannot write to log file {0}. Make sure that "
			    + "the file has the correct permissions",
			    new Object[] { outfile }));
	}
	raf.seek(raf.length());

	// The stream that a rollover at startup opened is replaced by this one.
	if (out != null)
	    out.close();
	// The stream uses the RandomAccessFile's descriptor and so starts at the position just sought,
	// appending to existing content.
	out = new FileOutputStream(raf.getFD());
    }

    public synchronized void close() throws IOException {
	flush();
	out.close();
    }

    public synchronized void flush() throws IOException {
	// Pending bytes go out before count resets, so nothing buffered is lost.
	out.write(buf, 0, count);
	out.flush();
	count = 0;

    }

    protected LocalStringManagerImpl localStrings() {
	if (localStrings == null) {
	    localStrings = new LocalStringManagerImpl(this.getClass());
	}
	return localStrings;
    }

    void rolloverFile() throws IOException {
	if (out != null) {
	    out.flush();
	    out.close();
	}
	// Example for app.log: app.log.9 is deleted, then app.log.8 becomes .9 and so on down to .1
	// becoming .2, and app.log becomes app.log.1. The loop counts down so each rename target is
	// already free.
	File testfile = new File(outfile.getAbsolutePath() + "." + NUMFILES);
	if (testfile.exists()) {
	    testfile.delete();
	}

	for (int i = NUMFILES - 1; i > 0; i--) {
	    testfile = new File(outfile.getAbsolutePath() + "." + i);
	    if (testfile.exists()) {
		File newfile = new File(outfile.getAbsolutePath() + "."
			+ (i + 1));
		testfile.renameTo(newfile);
	    }
	}

	File newfile = new File(outfile.getAbsolutePath() + "." + "1");
	outfile.renameTo(newfile);
	out = new FileOutputStream(outfile);
	written = 0;
    }

    public synchronized void write(int b) throws IOException {
	// This path counts bytes but never checks the limit; only the array write rotates.
	written++;
	if (buf.length > 0) {
	    if (count == buf.length) {
		flush();
	    }
	    buf[count++] = (byte) b;
	} else {
	    out.write(b);
	}
    }

    public void write(byte b[]) throws IOException {
	write(b, 0, b.length);
    }

    public synchronized void write(byte b[], int off, int len)
	    throws IOException {
	int avail = buf.length - count;

	written += len;
	// Example: with a 512-byte buffer, count 500 and len 20, avail is 12. The buffer is flushed
	// first, keeping bytes in order, and then the 20 bytes are written directly.
	if (len <= avail) {
	    System.arraycopy(b, off, buf, count, len);
	    count += len;
	} else {
	    flush();
	    out.write(b, off, len);
	}

	// The check runs after the write, so the file can pass the limit by one write: with a limit of
	// 100000, written at 99990 and a 50-byte write, rotation happens at 100040.
	if ((rollover != 0) && (written >= rollover)) {
	    flush();
	    rolloverFile();
	}

    }
}
