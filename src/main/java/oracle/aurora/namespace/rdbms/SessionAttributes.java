package oracle.aurora.namespace.rdbms;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
  The attributes of a node of the RDBMS namespace, or attributes to be
  stored with a node (addTo).
 */
class SessionAttributes extends BasicAttributes {

  SessionAttributes(Hashtable attrs) {
    Enumeration e = attrs.elements();
    while (e.hasMoreElements()) put((Attribute) e.nextElement());
  }

  SessionAttributes(Attributes attrs) {
    super(attrs.isCaseIgnored());
    NamingEnumeration e = attrs.getAll();
    while (e.hasMoreElements()) put((Attribute) e.nextElement());
  }

  /**
    Stores every attribute with the node of obj; an id the node has already
    fails with NameAlreadyBoundException.
   */
  void addTo(SessionStorable obj) throws NamingException {
    NamingEnumeration e = getAll();
    while (e.hasMore()) {
      Attribute attr = (Attribute) e.next();
      SessionStorable.db.create_attribute(obj.node(), attr.getID(), SessionAttribute.serialize(attr));
    }
  }
}
