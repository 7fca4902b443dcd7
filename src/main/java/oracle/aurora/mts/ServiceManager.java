package oracle.aurora.mts;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;

import oracle.aurora.mts.session.SESSION_INIT;
import oracle.aurora.namespace.ActivationException;
import oracle.aurora.util.ClassForName;

/**
 * All members are static. The root is set once through setServiceRoot and read by both lookup
 * methods.
 */
public final class ServiceManager {
    
  //_____________________________________CONSTANTS
  private static final String INIT_KEY = "oracle.aurora.mts.INIT";
  
  //______________________________________Static initializer  
  static {
    // Runs when the class loads. A failure is printed and swallowed, so the class still loads even
    // when no service root was set.
    try {
      initialize_session();
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }


//__________________________________________________ implementation help methods
// Initialize the session using the SESSION_INIT class named
// by the system property INIT_KEY.
private static void initialize_session() {
    try {
	// The SESSION_INIT class is named by the system property oracle.aurora.mts.INIT.
	Class init = ClassForName.lookupClass_default(
                    System.getProperty(INIT_KEY));
	
	((SESSION_INIT) init.newInstance()).initializeSession();
    } catch (Throwable e) {
	// The cast picks out the wrapped cause of an ExceptionInInitializerError; any other throwable
	// fails the cast and is printed itself.
	try { 	// Assume that the exception is an ExceptionInInitializerError
	    ((ExceptionInInitializerError) e).getException()
		.printStackTrace();
	} catch (ClassCastException e1) {
	    e.printStackTrace();  
	}
	throw new IllegalStateException("Cannot initialize the session: " 
					+ e.getMessage());
    }

    // Session initialization is expected to have called setServiceRoot; if it has not,
    // initialization fails here.
    if (SERVICE_ROOT == null) {
	throw new IllegalStateException("Service root not set!");
    }
}


// The service root.  Once established, it cannot be changed.

private static Context SERVICE_ROOT; 

/**
	 * Locate a named service under the service root and reconstitute it.
	 * <p>
	 * The object bound under the name must be a ServiceParameters object;
	 * the returned service is created from it.
     *
		 * @param name name of a service under the service root.
     *
		 * @return a service object which is ready for use.
		 *
		 * @exception NamingException name was not found, the object is not a service,
		 * or the service could not be created.
	 */

    public static Service lookup(String name) throws NamingException {
	Object obj = SERVICE_ROOT.lookup(name);

	try {
	    // Each lookup returns a fresh service from create, not the bound object itself.
	    return ((ServiceParameters) obj).create(); 
	} catch (ClassCastException e) {
	    throw new ConfigurationException
		("Not a service: " + obj.getClass());
	} catch (Exception e) {
	    // Any failure from create is wrapped in an ActivationException, with the original
	    // exception as root cause.
	    NamingException ex = new ActivationException();
	    ex.setRootCause(e);
	    throw ex;
	}
    }
    /**
	 * Locate a named service under the service root and reconstitute it.
	 * <p>
	 * The object bound under the name must be a ServiceParameters object;
	 * the returned service is created from it.
     *
		 * @param name name of a service under the service root.
     *
		 * @return a service object which is ready for use.
		 *
		 * @exception NamingException name was not found, the object is not a service,
		 * or the service could not be created.
	 */

    public static Service lookup(Name name) throws NamingException {
	Object obj = SERVICE_ROOT.lookup(name);
	try {
	    return ((ServiceParameters) obj).create(); 
	} catch (ClassCastException e) {
	    throw new ConfigurationException
		("Not a service: " + obj.getClass());
	} catch (Exception e) {
	    NamingException ex = new ActivationException();
	    ex.setRootCause(e);
	    throw ex;
	}
    }
    /**
	 * Set the root context under which services are looked up.
	 * The root can only be set once.
	 *
     * @param root context under which services are bound.
	 */

    public static void setServiceRoot(Context root) {
	// A second call fails even when it passes the same context.
	if (SERVICE_ROOT != null)
	    throw new SecurityException("Service root already set!");

	SERVICE_ROOT = root;
}

}
