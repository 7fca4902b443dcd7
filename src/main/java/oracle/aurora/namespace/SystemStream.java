/*
 * Published object that exposes the process's standard input and output as a Streamable; it needs
 * no setup from its reference.
 */
package oracle.aurora.namespace;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

public class SystemStream implements Streamable,PublishedObject
{
  public void initializePublishedObject(SessionBasedReference ref, Context ctxt, Name name,
    Hashtable env) throws Exception { };

  public InputStream getInputStream()	throws IOException
		{ return System.in; };
  
  public OutputStream getOutputStream()
		{ return System.out; };

  public Reader getReader()		throws IOException
		{ return new InputStreamReader(System.in); };

  /**
   * This PrintWriter has no automatic flushing, so callers must flush or close it before output
   * reaches System.out.
   */
  public Writer getWriter()		throws IOException
		{ return new PrintWriter(System.out); };
}
