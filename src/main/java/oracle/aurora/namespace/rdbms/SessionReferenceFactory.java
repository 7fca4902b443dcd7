/*
 * Builds new persistent references for the session. Each create overload either constructs a
 * SessionReference and then calls commitTxn on it, or rewrites its arguments and delegates to
 * another overload. A single address becomes a one-element array, an array is copied into a
 * Vector, and missing factory details or context flags default to null and false. The constructors
 * allocate a store node owned by the current user and write the reference fields, so a failure
 * there surfaces as a PersistentStoreException before anything is committed or returned.
 */
package oracle.aurora.namespace.rdbms;

import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;

import oracle.aurora.namespace.SessionBasedReference;
import oracle.aurora.namespace.SessionBasedReferenceFactory;

final class SessionReferenceFactory implements SessionBasedReferenceFactory {

  public SessionReferenceFactory() {}

  public SessionBasedReference create(String className) throws NamingException {

    // No factory name or location is stored, and isContext keeps its default.
    SessionReference ref = new SessionReference(className, null, null);
    ref.commitTxn();
    return ref;
  }

  public SessionBasedReference create(String className, String fFactory, String fFactlocation) throws NamingException {

    SessionReference ref = new SessionReference(className, fFactory, fFactlocation); 
    ref.commitTxn();
    return ref;
  }

  public SessionBasedReference create(String className, String fFactory, String fFactlocation, boolean isContext) 
    throws NamingException {

    SessionReference ref = new SessionReference(className, fFactory, fFactlocation, isContext); 
    ref.commitTxn();
    return ref;
  }

  public SessionBasedReference create(String className, Vector addresses, String fFactory, String fFactlocation) 
    throws NamingException {

    // Addresses alone mark the reference as not a context.
    SessionReference ref = new SessionReference(className, addresses, fFactory, fFactlocation, false);
    ref.commitTxn();
    return ref;
  }

  public SessionBasedReference create(String className, Vector addresses, String fFactory, String fFactlocation, boolean isContext) 
    throws NamingException {

    SessionReference ref = new SessionReference(className, addresses, fFactory, fFactlocation, isContext);
    ref.commitTxn();
    return ref;
  }

  public SessionBasedReference create(String className, RefAddr addr) throws NamingException {
    return create(className, addr, null, null, false);
  }

  public SessionBasedReference create(String className, RefAddr addr, String fFactory, String fFactlocation) 
    throws NamingException {
    return create(className, addr, fFactory, fFactlocation, false);
  }

  public SessionBasedReference create(String className, RefAddr addr, String fFactory, String fFactlocation, boolean isContext) 
    throws NamingException {
    // Sends a single address through the array path; a null addr gives a Vector holding one null
    // element.
    return create(className, new RefAddr[] { addr }, fFactory, fFactlocation, isContext);
  }

  public SessionBasedReference create(String className, RefAddr addr, boolean isContext) 
    throws NamingException {
    return create(className, addr, null, null, isContext);
  }

  public SessionBasedReference create(String className, boolean isContext) throws NamingException {
    // Resolves to the four-argument String overload, so the reference has no factory, no location
    // and no addresses.
    return create(className, null, null, isContext);
  }

  public SessionBasedReference create(String className, RefAddr[] addrs, String fFactory, String fFactlocation) 
    throws NamingException {
    return create(className, addrs, fFactory, fFactlocation, false);
  }

  public SessionBasedReference create(String className, RefAddr[] addrs, String fFactory, String fFactlocation, boolean isContext) 
    throws NamingException {
    Vector addresses = new Vector();
    // addrs must not be null, or this loop throws NullPointerException; order is kept, e.g. {a, b}
    // gives a Vector [a, b].
    for (int i = 0; i < addrs.length; i++) addresses.addElement(addrs[i]);
    return create(className, addresses, fFactory, fFactlocation, isContext);
  }

  public SessionBasedReference create(Reference r) throws NamingException {
    return create(r, false);
  }

  public SessionBasedReference create(Reference r, boolean isContext) throws NamingException {
    // Copies the class name, factory details and every address out of r into a newly allocated
    // node; r itself is left unchanged.
    SessionReference ref = new SessionReference(r, isContext);
    ref.commitTxn();
    return ref;
  }
}
