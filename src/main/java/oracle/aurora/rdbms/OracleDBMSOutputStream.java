package oracle.aurora.rdbms;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.driver.OracleDriver;

public class OracleDBMSOutputStream extends OutputStream {
  Connection conn;
  int bufferSize;
  /**
   * Static, so the line position and the terminator are shared by all instances.
   */
  private static int bytesInLine = 0;
  /**
   * No single dbms_output call carries more than 255 bytes of a line.
   */
  private static final int MAX_BYTES_IN_LINE = 255;
  private static byte[] println_terminator_as_bytes = new byte[10];
  private static int println_terminator_as_bytes_len = 0;
  private static int current_pos_in_println_terminator = 0;
  
  public OracleDBMSOutputStream(Connection conn, int bufferSize) throws IOException {
    this.conn = conn;
    this.bufferSize = bufferSize;
    // A provisional one-byte terminator; setStreams resets it and learns the actual one.
    println_terminator_as_bytes_len = 1;
    println_terminator_as_bytes[0] = '\n';
  }

  /*
   * Send size bytes of buf starting at off to dbms_output, split into lines of at most
   * MAX_BYTES_IN_LINE bytes.  If putline is set the output ends the current line,
   * otherwise the trailing bytes are sent with put and counted in bytesInLine.
   */
  
  private void doPutLine(byte[] buf, int off, int size, boolean putline) throws SQLException {

    CallableStatement put_line = null;
    CallableStatement put      = null;
    int fullLineLen = 0;
    int yetToWrite = size;
  
    try {
  
      // bytesInLine bytes of the current line were already sent with put;
      // if the new bytes overflow the line, complete it first
      
      if (bytesInLine + size > MAX_BYTES_IN_LINE) {
        if (put_line == null)
          put_line = conn.prepareCall("begin dbms_output.put_line (:1); end;");
        // write remaining out first
        String line = new String(buf, off, (MAX_BYTES_IN_LINE-bytesInLine));
        // Example: with bytesInLine 200 and size 100, the first 55 bytes finish the line and
        // yetToWrite drops to 45.
        put_line.setString(1, line);
        put_line.execute();
      
        // already written (MAX_BYTES_IN_LINE-bytesInLine)
        yetToWrite -= (MAX_BYTES_IN_LINE-bytesInLine);
        bytesInLine = 0;
      }
      
      while (yetToWrite >= MAX_BYTES_IN_LINE) {
        if (put_line == null)
          put_line = conn.prepareCall("begin dbms_output.put_line (:1); end;");
        // off+size-yetToWrite is the first unsent byte; each further full 255-byte chunk goes out
        // as its own line.
        String line = new String(buf, off+size-yetToWrite, MAX_BYTES_IN_LINE);
        put_line.setString(1, line);
        put_line.execute();
        yetToWrite -= MAX_BYTES_IN_LINE;
      }
  
      // if putline and this call has no bytes of its own,
      // then send a putline
  
      if (size == 0 && putline) {
        if (put_line == null)
          put_line = conn.prepareCall("begin dbms_output.put_line (:1); end;");
        // An empty put_line ends a line whose bytes were already sent with put.
        put_line.setString(1, "");
        put_line.execute();
        bytesInLine = 0;
      }
      
      
      if (yetToWrite > 0) {
        if (putline) {
          if (put_line == null)
            put_line = conn.prepareCall("begin dbms_output.put_line (:1); end;");
          String line = new String(buf, off+size-yetToWrite, yetToWrite);
          put_line.setString(1, line);
          put_line.execute();
          bytesInLine = 0;
        } else {
          if (put == null)
            put = conn.prepareCall("begin dbms_output.put (:1); end;");
          String line = new String(buf, off+size-yetToWrite, yetToWrite);
          bytesInLine += line.length();
          put.setString(1, line);
          put.execute();
        }
      }
 
    } finally {
      // Statements are prepared per call and closed even when execute fails; close errors are
      // ignored so the original exception propagates.
      try {
        if (put_line != null) put_line.close();
      } catch (SQLException e) {}
      try {
        if (put != null) put.close();
      } catch (SQLException e) {}
    }
  
  }
  
  
  public static void setStreams(int bufferSize) throws IOException, SQLException  
  {
    Connection conn = new OracleDriver().defaultConnection();  
    final PrintStream p = new PrintStream (new OracleDBMSOutputStream(conn, bufferSize));

    // Zero length switches write into capture mode, so the println below is collected rather than
    // sent.
    println_terminator_as_bytes_len = 0;
    AccessController.doPrivileged(  
         new PrivilegedAction() {  
           public Object run() {  
             // Both standard streams share the one dbms_output stream.
             System.setOut(p);  
             System.setErr(p);  
             return null;  
           }  
         });
    // capture the bytes println() emits as the line terminator
    System.out.println ();
    System.out.flush ();
    // The bytes println produced become the terminator, e.g. "\r\n" gives length 2.
    println_terminator_as_bytes_len = current_pos_in_println_terminator;
    current_pos_in_println_terminator = 0;
    if (println_terminator_as_bytes_len == 0) {
      throw new java.io.IOException ("could not initialize OracleDBMSOutputStream println terminator");
    }
  }
    
  public void write (int b) throws IOException {
    byte[] buf = new byte[1];
    buf[0] = (byte)b;
    write(buf, 0, 1);
  }
  
  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }
    
  public void write(byte[] buf, int off, int count) throws IOException {
    
    if (println_terminator_as_bytes_len != 0) {  
      try {
        // every complete line ending in the println terminator is sent
        // with put_line; the trailing bytes are sent with put.
  
        int line_start = off;
        int output_end = off + count;
        // Matching restarts on each write, so a terminator split across two writes is not
        // recognized as one.
        current_pos_in_println_terminator = 0;
        for (int i=off; i<output_end; ++i)
          if (buf[i] == println_terminator_as_bytes[current_pos_in_println_terminator++]) {
            if (current_pos_in_println_terminator == println_terminator_as_bytes_len) {
              // The terminator itself is excluded: with a 2-byte terminator ending at i, the line
              // runs from line_start to i-2.
              doPutLine (buf, line_start, i-(println_terminator_as_bytes_len-1)-line_start, true);
              current_pos_in_println_terminator = 0;
              line_start = i + 1;
            }
          } else
            current_pos_in_println_terminator = 0;

        // if line_start is less than output_end then the trailing bytes
        // of buf[] do not end in a line
        if (output_end >= line_start)
          doPutLine (buf, line_start, output_end-line_start, false);
      } catch (SQLException e) {
        // The SQLException is surfaced as an IOException carrying only its message.
        throw new IOException (e.getMessage());
      }
    } else {
      // the terminator is not known yet: collect the bytes written
      // while setStreams determines it
      if (current_pos_in_println_terminator + count > println_terminator_as_bytes.length) {
        // Grows so that all bytes written during capture are kept.
        byte[] newbuff = new byte[println_terminator_as_bytes.length + count];
        System.arraycopy (println_terminator_as_bytes, 0, newbuff, 0, println_terminator_as_bytes.length);
        println_terminator_as_bytes = newbuff;
      }
      System.arraycopy (buf, off, println_terminator_as_bytes, current_pos_in_println_terminator, count);
      current_pos_in_println_terminator += count;
    }
  }
}
