/*
 * Hands out a new NullOutputStream or NullWriter on each output request, and returns null from
 * both input methods.
 */
package oracle.aurora.mts.log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import oracle.aurora.namespace.Streamable;

public class NullStream implements Streamable {

  public NullStream() {
  }

  public InputStream  getInputStream() throws IOException {
      return null;
  }

  public OutputStream getOutputStream() {
    return new NullOutputStream();
  }

  public Reader       getReader() throws IOException {
      return null;
  }

  public Writer       getWriter() {
    return new NullWriter();
  }

}
