/*
 * Initial directory context for the session namespace. Loading the class runs the session
 * initializer named by a system property, which must register the initial context factory and the
 * reference factory through the static setters. Each setter accepts only one registration. Every
 * instance then gets its default context lazily from the registered factory, using the properties
 * held by InitialContext.
 */
package oracle.aurora.namespace;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.naming.spi.InitialContextFactory;

import oracle.aurora.mts.session.SESSION_INIT;
import oracle.aurora.util.ClassForName;

public class SessionInitialContext extends InitialDirContext
{
  private Hashtable transientContexts = new Hashtable();

  private static InitialContextFactory INITIAL_CONTEXT_FACTORY;
  private static SessionBasedReferenceFactory REFERENCE_FACTORY;
  static final SessionNameParser PARSER = SessionBasedContext.PARSER;
  
  static 
    {
      // A failure here escapes class initialization, so the class cannot be used unless both
      // factories end up registered.
      initialize_session();
    }
   

  /**
   * A compile-time constant, so it is already usable when the static block above runs.
   */
  private static final String INIT_KEY = "oracle.aurora.namespace.INIT";

  public SessionInitialContext()
    throws NamingException {
  }

  public SessionInitialContext(Hashtable environment)
    throws NamingException {
    super(environment);
  }

  protected Context getDefaultInitCtx()
    throws NamingException {
      // defaultInitCtx and myProps are fields inherited from InitialContext. The factory is called
      // at most once per instance while the cached context stays non-null.
      if (defaultInitCtx == null)
	  defaultInitCtx = INITIAL_CONTEXT_FACTORY.getInitialContext(myProps);
      return defaultInitCtx;
  }

  public static InitialContextFactory getInitialContextFactory()
      { return INITIAL_CONTEXT_FACTORY; };

  public static SessionBasedReferenceFactory getReferenceFactory()
      { return REFERENCE_FACTORY; }


  private static void initialize_session() 
  {
    try
      {
	Class init = ClassForName.lookupClass_default (System.getProperty (INIT_KEY));
	((SESSION_INIT) init.newInstance()).initializeSession();
      }
    catch (Throwable e)
      {
	// An initializer that itself failed with ExceptionInInitializerError is unwrapped to print its
	// underlying cause; other throwables print as they are.
	try { ((ExceptionInInitializerError) e).getException().printStackTrace(); }
	catch (ClassCastException cce) { e.printStackTrace(); }
	throw new IllegalStateException ("Cannot initialize the session: "+e.getMessage());
      }

    if (INITIAL_CONTEXT_FACTORY == null)
      throw new IllegalStateException ("Initial context factory not set!");

    if (REFERENCE_FACTORY == null)
      throw new IllegalStateException ("Reference factory not set!");
  }


  public Name parse (String name)
    throws NamingException { return PARSER.parse(name); }

  public static void setInitialContextFactory(InitialContextFactory factory)
    { if (INITIAL_CONTEXT_FACTORY != null) throw new SecurityException ("Initial context factory already set!");
      INITIAL_CONTEXT_FACTORY = factory; }

  public static void setReferenceFactory(SessionBasedReferenceFactory factory)
    { if (REFERENCE_FACTORY != null) throw new SecurityException ("Reference factory already set!");
      REFERENCE_FACTORY = factory; }
}
