package oracle.aurora.namespace;

import java.util.Vector;

import javax.naming.NamingException;

/**
 * Makes new persistent references of the session namespace. The session's
 * factory is installed by the namespace start hook and handed out by
 * SessionInitialContext.getReferenceFactory().
 */
public interface SessionBasedReferenceFactory
{
  /**
   * A reference to an object of class className, with the given addresses,
   * built by the object factory fFactory found at fFactlocation; isContext
   * marks a reference that stands for a context.
   */
  public SessionBasedReference create(String className, Vector addresses, String fFactory,
				      String fFactlocation, boolean isContext)
    throws NamingException;
}
