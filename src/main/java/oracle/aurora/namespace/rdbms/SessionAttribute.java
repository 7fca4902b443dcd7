package oracle.aurora.namespace.rdbms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;

import oracle.sql.NUMBER;

/**
  An attribute stored with a node of the RDBMS namespace. Its values are
  kept serialized in the attribute's row and read when it is made; an id
  with no row gives an attribute without values.
 */
class SessionAttribute extends BasicAttribute {

  SessionAttribute(String id, NUMBER node) throws PersistentStoreException {
    super(id);
    InputStream in = SessionStorable.db.get_attribute(node, id);
    if (in == null) return;
    try {
      Vector stored = (Vector) new ObjectInputStream(in).readObject();
      for (int i = 0; i < stored.size(); i++) add(stored.elementAt(i));
    } catch (Exception e) {
      PersistentStoreException ex = new PersistentStoreException(
        NamespaceErrors.msg("UNEXPECTED_EXCEPTION_DESERIALIZING") + e);
      ex.setRootCause(e);
      throw ex;
    }
  }

  /**
    The values of attr in the form they are stored in.
   */
  static byte[] serialize(Attribute attr) throws NamingException {
    Vector values = new Vector();
    for (int i = 0; i < attr.size(); i++) values.addElement(attr.get(i));
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(values);
      out.close();
      return bytes.toByteArray();
    } catch (IOException e) {
      throw new PersistentStoreException(NamespaceErrors.msg("IO_EXCEPTION_WRITING_BLOB", e.getMessage()));
    }
  }
}
