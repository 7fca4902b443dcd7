package com.sun.server.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds only static helpers. BUFF_SIZE is public and not final, so changing it affects every later
 * copy.
 */
public final class StreamUtils
{
    // The size of cache buffer which is used for copying streams
    public static int BUFF_SIZE = 4096;

    // Time to wait before reading again when data has not yet arrived
    public final static long DATA_ARRIVAL_WAIT_TIME = 25L;

    /**
     * To prevent StreamUtils objects from being instantiated.
     */
    private StreamUtils() {}

    /**
     * Copies the contents of a source stream to a destination stream.
     * This method handles situations where the source stream or the
     * destination stream connects parties that are remote
     * or in separate threads.  For this reason, it is possible that
     * not all of the bytes are available for a read.
     * This is handled by busy-waiting until either the
     * number of bytes required have been read, or the source stream is
     * closed, i.e., <code>read</code> returns -1.
     *
     * This method only closes the source stream when it reaches its end.
     * It does not close the <i>dst</i>.
     *
     * @param	src The source stream from which to read.
     * @param	dst The destination stream to which to write.
     * @param	num The number of bytes to copy.
     * @return	The number of bytes copied, or -1 if the source ended before any byte was read.
     * @exception IOException if there are any IOExceptions in reading or writing the streams.
     */
    public static int copyStream(InputStream src, OutputStream dst, int num) throws IOException
    {
	int totalCount = 0;	// total number of bytes read
	int count;		// number of bytes read per read operation
	int bytesRead;		// number of bytes actually read
	byte buf[];

	// Get buffer of maximum possible size
	buf = new byte[BUFF_SIZE];

	// Start reading from source; num holds the bytes still to copy
	while (num > 0)
	{
	    // Read at most BUFF_SIZE bytes
	    count = (BUFF_SIZE < num) ? BUFF_SIZE : num;

	    // Read from the source
	    bytesRead = src.read(buf, 0, count);

	    // If no bytes were read then wait for more bytes to arrive
	    // The bytes may not be there because of the following reasons:
	    // 1. There is an artificial delay between threads
	    // 2. The source stream is connected to a socket and the data has
	    //    not arrived yet.
	    if (bytesRead == 0)
	    {
		try
		{
		    // sleep is static and always pauses the calling thread, here for 25 ms. An interrupt
		    // is swallowed and its flag cleared, so the loop goes on until num bytes are copied or
		    // the source ends.
		    Thread.currentThread().sleep(DATA_ARRIVAL_WAIT_TIME, 0);
		}
		catch (InterruptedException ex)
		{
		}
	    }
	    // Otherwise, the stream has been closed
	    else if (bytesRead == -1)
	    {
		// The source is closed only at end of stream. When num bytes arrive first, it stays open
		// for further reads.
		src.close();

		if (totalCount == 0)
		{
		    // -1 is returned only when the source ended before any byte. A partial copy returns
		    // its count: num = 10 with 4 bytes before the end returns 4.
		    totalCount = -1;
		}

		break;
	    }
	    else
	    {
		// Write to the destination
		dst.write(buf, 0, bytesRead);
		totalCount += bytesRead;
		// Reads never ask for more than num, so num reaches exactly 0. A num of 0 or less returns
		// 0 without reading.
		num -= bytesRead;
	    }
	}

	return totalCount;
    }

    /**
     * Writes the remaining bytes in the source stream to the destination.
     * This method handles situations where the source stream or the
     * destination stream connect parties that are remote
     * or in separate threads.  For this reason, it is possible that
     * not all of the bytes are available for a read.
     * This is handled by busy-waiting until the source stream is
     * closed, i.e., <code>read</code> returns -1.
     *
     * @param	src The source stream from which to read.
     * @param	dst The destination stream to which to write.
     * @param	complete Whether to close the output stream when it is finished.
     * @return	The number of bytes copied.
     * @exception IOException if there are any IOExceptions in reading or writing the streams.
     */
    public static int copyStream(InputStream src, OutputStream dst, boolean complete) throws IOException
    {
	int total = 0;
	byte buf[];
	int count;

	// Get buffer of maximum possible size
	buf = new byte[BUFF_SIZE];

	// Each read asks for up to BUFF_SIZE bytes.
	while ((count = src.read(buf)) != -1)
	{
	    // If no bytes were read then wait for more bytes to arrive
	    // The bytes may not be there because of the following reasons:
	    // 1. There is an artificial delay between threads
	    // 2. The source stream is connected to a socket and the data has
	    //    not arrived yet.
	    if (count == 0)
	    {
		try
		{
		    Thread.currentThread().sleep(DATA_ARRIVAL_WAIT_TIME, 0);
		}
		catch (InterruptedException ex)
		{
		}
	    }
	    // Otherwise, write what was read
	    else
	    {
		dst.write(buf, 0, count);
		total += count;
	    }
	}

	// Streams are closed only on a normal end. If a read or write throws, neither is closed.
	src.close();

	if (complete)
	{
	    dst.close();
	}

	return total;
    }

    /**
     * Copies a stream byte by byte instead of by BUFF_SIZE chunks.
     */
    private static int copyStreamByteByByte(InputStream src, OutputStream dst, int num) throws IOException
    {
	int count = 0;
	int tmp;

	// num is tested before read, so no byte is taken from src once num bytes are copied. This
	// variant never closes src.
	while (num > 0 && (tmp = src.read()) != -1)
	{
	    // read returns 0 to 255 here and write(int) keeps the low 8 bits, so each byte passes
	    // through unchanged.
	    dst.write(tmp);
	    count++;
	    num--;
	}

	return count;
    }

    /**
     * copyStream counterpart - reads byte by byte instead of BUFF_SIZE per read.
     * Returns num of bytes read.
     */
    private static int copyStreamByteByByte(InputStream src, OutputStream dst, boolean complete) throws IOException
    {
	int count = 0;
	int tmp;

	while ((tmp = src.read()) != -1)
	{
	    dst.write(tmp);
	    count++;
	}

	src.close();

	if (complete)
	{
	    dst.close();
	}

	return count;
    }
}
