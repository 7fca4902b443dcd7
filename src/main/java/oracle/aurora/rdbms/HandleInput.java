/*
 * InputStream over a handle's stored content; reads, close and the total size come from native
 * calls, while available() and skip() work from a local position.
 */
package oracle.aurora.rdbms;

import java.io.IOException;
import java.io.InputStream;

class HandleInput extends InputStream {
  Handle handle;
  int total_available_ = -1;
  int pos;
  boolean closedp;
  boolean forCompiler;
  
  public HandleInput(Handle handle) throws IOException {
    this(handle, false);
  }

  public HandleInput(Handle handle, boolean forCompiler) throws IOException {
    this.handle = handle;
    pos = 0;
    closedp = false;
    this.forCompiler = forCompiler;
  }

  /**
   * Fetches the total size once and caches it; the result is that total minus pos.
   */
  public int available() {
    if (total_available_ == -1)
      total_available_ = total_available();
    return total_available_ - pos;
  }

  public void close() throws IOException {
    close_();
  }

  private native void close_() throws IOException;

  public int read() throws IOException {
    return read(null, 0, 1, this + ".read()");
  }

  public int read(byte []b, int off, int len) throws IOException {
    return read(b, off, len, this + ".read(byte[], int, int)");
  }

  private native int read(byte []b, int off, int len, String who)
    throws IOException;

  /**
   * Clamps n so pos stays between 0 and the total: with pos 10, skip(-20) moves back 10, and with
   * 5 available, skip(8) moves 5.
   */
  public long skip(long n) {
    if (n < -pos)
      n = -pos;
    else if (n > 0) {
      int avail = available();
      if (n > avail)
        n = avail;
    }

    pos += (int) n;

    return n;
  }

  private int total_available() {
    return total_available(this + ".total_available");
  } 

  private native int total_available(String who);
}
