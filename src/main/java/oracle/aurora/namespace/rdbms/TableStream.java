/*
 * Exposes a database table as character streams. initializePublishedObject stores the table name,
 * and it must run before getReader or getWriter, which need that name. Each reader or writer call
 * opens a new TableReader or TableWriter on the driver's default connection. An SQLException is
 * rethrown as an IOException whose message carries its text.
 */
package oracle.aurora.namespace.rdbms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

import oracle.aurora.namespace.PublishedObject;
import oracle.aurora.namespace.SessionBasedReference;
import oracle.aurora.namespace.Streamable;
import oracle.aurora.util.TableReader;
import oracle.aurora.util.TableWriter;
import oracle.jdbc.driver.OracleDriver;

public class TableStream implements Streamable, PublishedObject {

  /**
   * The address type whose content initializePublishedObject reads as the table name.
   */
  public String TABLE_NAME = "table.name";
  private String tableName;

  public InputStream getInputStream() throws IOException {
    return null;
  }

  public OutputStream getOutputStream() {
    return null;
  }

  public Reader getReader() throws IOException {
    try {
      // A new reader and a new connection lookup are made on every call, so two calls give
      // independent readers.
      return new TableReader(new OracleDriver().defaultConnection(), tableName);
    }
    catch (SQLException e) {
      throw new IOException("converted SQLException " + e);
    }
  }

  public Writer getWriter() throws IOException {
    try {
      return new TableWriter(new OracleDriver().defaultConnection(), tableName);
    }
    catch (SQLException e) {
      throw new IOException("converted SQLException " + e);
    }
  }

  public void initializePublishedObject (
    SessionBasedReference ref,
    Context parentContext,
    Name name,
    Hashtable env)
    throws Exception
  {
    // The reference must hold an address of type TABLE_NAME whose content is a String, or the cast
    // or lookup fails.
    tableName = (String) ref.get(TABLE_NAME).getContent();
  }

}
