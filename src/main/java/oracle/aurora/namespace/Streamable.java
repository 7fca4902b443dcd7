/*
 * Source of byte and character streams for reading and writing a published object's data.
 */
package oracle.aurora.namespace;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public interface Streamable
{
  InputStream  getInputStream()	 throws IOException;
  OutputStream getOutputStream();
  Reader getReader()		 throws IOException;
  Writer getWriter()		 throws IOException;
}
