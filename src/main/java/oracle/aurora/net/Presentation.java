package oracle.aurora.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Hashtable;

import oracle.aurora.mts.rdbms.ServiceDriver;
import oracle.aurora.mts.session.rdbms.SessionImpl;
import oracle.aurora.rdbms.ClassHandle;
import oracle.aurora.rdbms.DbmsJava;
import oracle.aurora.rdbms.DbmsRealm;

/** 
 *  Presentation.class is the abstract superclass of all connection handlers
 *  present within the server.  It provides the common interface between 
 *  presentations and the routines which manage presentations and, more
 *  importantly, switching of execution between presentations in a thread-safe
 *  manner.
 *
 *  Presentation Service Design:
 *  
 *  On startup, a server process's service is defined by an alias service if
 *  running as an HTTP service or a user-defined ConnectionHandler-derived 
 *  service defined by an SQL script for sql*net services.
 *  
 *  Sockets must be opened up and bound from within the Aurora session 
 *  namespace.  This is the way in which we guarantee security of listeners,
 *  and use of Aurora SYSTEM objects.  Permissions to access and create 
 *  connections using these sockets and the namespace will be derived by the
 *  class definition which initiates the service.
 *
 **/
public abstract class Presentation 
{
    /** If SERVICE_URL_PREFIX is present then the new Presentation is a
     *  service object and beginRequest/beginResponse are native methods for a MTS
     * Service object, not a connection handler.
     **/
    public static final String SERVICE_URL_PREFIX = "service://";

    /** Map from presentation names to handler instances.
     */
    private static final Hashtable handlers = new Hashtable();

    /** the index of the default presentation is obtained from the VM
     *  defaults.
     **/
    private static final String DEFAULT_PRESENTATION = "DefaultPresentation";
    /**
     * Computed once, during class initialization. It falls back to 0 when the native method is not
     * linked.
     */
    private static final int defaultPresentationIndex =  defaultPresentationIndex();

    protected final VirtualCircuit createVirtualCircuit(String host, int port)
	throws java.net.UnknownHostException, java.io.IOException
    {
	// The circuit carries this presentation's native index, which is derived from the concrete
	// class name.
	VirtualCircuit vc = new VirtualCircuit(host, port, presInetAddr, presentationIndex());

	vc.register(); // add this vc to the collection of vc's

	return(vc);
    }

    protected final VirtualCircuit createVirtualCircuit(java.net.InetAddress addr, int port)
	throws java.io.IOException
    {
	VirtualCircuit vc = new VirtualCircuit (addr, port, presInetAddr, presentationIndex());

	vc.register(); // add this vc to the collection of vc's

	return(vc);
    }

  /**
   * An UnsatisfiedLinkError is caught so that class initialization still succeeds without the
   * native library.
   */
  private static int defaultPresentationIndex() {
    try {
      return presentationIndexOf(DEFAULT_PRESENTATION);
    } catch (UnsatisfiedLinkError e) {
      return 0;
    }
  }

  static void beginCall(boolean hasActivity)
  {
    SessionImpl.beginCall(hasActivity);
  }

  public static int calls()
  {
    return SessionImpl.calls();
  }

  /* This method walks the list of connections and disconnects any of them
     that have no data and have been idle for more than CONNECTIONTIMEOUT
     milliseconds
  */
  static native void checkRequests();			    
       
  // Return the handler for a connection.

  static synchronized Presentation getHandler (VirtualCircuit connection)
    {
      String className;
      try { className = connection.presentation (); }
      catch (SocketException e) {
	throw new NoPresentationException ("Socket exception on handleRequest circuit when " +
					   "determining presentation");
      }
      // "GIOP" is mapped to its handler class before the cache lookup, so the cache holds it under
      // the class name.
      if (className.equals("GIOP")) {
	className = "oracle.aurora.server.SGiopServer";
      }
      // One handler instance exists per class name for the life of this class. The method is
      // synchronized, so concurrent first requests create only one instance. Entries are never
      // removed.
      Presentation handler = (Presentation)handlers.get (className);
      if (handler != null)
	return handler;
	// Not yet made an instance for this class name in this session.
	if (className.startsWith (SERVICE_URL_PREFIX))
	  handler = getService (className.substring (SERVICE_URL_PREFIX.length ()));
	else
	  handler = getHandlerOfClass (className);
      // Only successfully created handlers are cached. An exception from creation propagates, and
      // the next request tries again.
      handlers.put (className, handler);
      return handler;
    }

  /**
   * The limited broadcast address, given as a literal so no name lookup occurs. It becomes the
   * presentation address of every circuit created here.
   */
  private static final InetAddress presInetAddr = presInetAddress();

  /* Return a handler object for the presentation className.  className is
   * the name of a class derived from Presentation in the SYSTEM schema
   */

  static Presentation getHandlerOfClass (String className)
    {
      // Get the presentation class.

      Class handlerClass = null;
      // The class is loaded from the SYSTEM schema, which runs its static initializers before the
      // schema check below.
      try { handlerClass = // Loads/creates from preloaded. Run initializers.
	      DbmsJava.classForNameInSystemSchema (className); }
      catch (ClassNotFoundException e) {
	e.printStackTrace();
	throw new NoPresentationException ("Class does not exist in SYSTEM schema: " +
					   className);
      }

      // Check that the presentation class is in SYSTEM schema.

      if (ClassHandle.lookup(handlerClass).schema() != DbmsRealm.theSystemSchema)
	throw new SecurityException
	  ("Presentations must belong to the SYS schema"); // Security feature.

      // The presentation class is OK.  Create an instance.

      try {
	// An instance is created only after the schema check passes. A class that is not a
	// Presentation fails the cast and is reported as NoPresentationException.
	return (Presentation)handlerClass.newInstance (); }
      catch (InstantiationException e) {
	throw new NoPresentationException ("Instantiation exception "
				           + "during creation of " +
					   className);
      }
      catch (IllegalAccessException e) {
	throw new NoPresentationException ("Illegal access exception during "
					   + "the creation of " + className);
      }
      catch (ClassCastException e) {
	throw new NoPresentationException (className +
					   " is not a subclass of " +
					   "oracle.aurora.net.Presentation");
      }
    }

  static Presentation getService (String serviceName)
    {
      Presentation service = new oracle.aurora.mts.rdbms.ServiceDriver (serviceName);

      // Check that the presentation class is in SYSTEM schema.

      if (ClassHandle.lookup(service.getClass()).schema() != DbmsRealm.theSystemSchema)
	throw new SecurityException
	  ("Services must belong to the SYS schema");

      return service;
    }

  /** handleRequest Main program routine used to dispatch a request to a service 
   *  polling function.  It does all work necessary to obtain initial connection
   *  and/or dispatch existing requests to corresponding protocol handlers.
   **/

  public static void handleRequest(VirtualCircuit vc) throws java.io.IOException
  {
    // The short-circuit && means available() is never called on a null or closed circuit, yet
    // beginCall still runs, with false.
    boolean goodVC = !(vc == null || vc.wasClosed());

    beginCall(goodVC && (vc.getInputStream().available() > 0));
    
    if (goodVC)
    {
      vc.processRequest();

      // Lets other threads run after each request is processed.
      Thread.yield();
    }
  }
        

  /** The number of threads this Presentation can handle simultaneously.
   *
   *  A value of 1 forces this presentation to be single threaded.  A value
   *  of 0 indicates that the number of threads must be equal to the number
   *  of connections that this Presentation is currently servicing.
   *
   *  Default return value: 1
   **/
  
  public int maxHandlerThreads()
  {
    // Subclasses override this to allow more threads. 0 means one thread per connection.
    return 1;
  }
  
  /** New connection request which will be sent to the service 
   *  indicated by the most-recently lookup'ed InetAddress
   *
   *  Entailed actions after this request completes on this setup:
   *   1)  the connection is added to the set of connection
   *       currently being handled by this presentation.
   *
   **/
  protected abstract void newConnection(Socket connection);
  
  /** Final disposition of a connection.  All handles to the connection will
   *  be severed, either with a protocol hangup, or with messaging if local.
   *
   *  This connection handler is responsible for the correct closing of local
   *  sockets.  If non-local, the correct disconnnection mechanism must be 
   *  found; NOT closing the native descriptor unless NOT local.
   *
   **/
  protected abstract void socketClosed(Socket connection);
  

  /** Route a Virtual Circuit to the remote server process communicating with
   *  the sessionID contained in the circuit.  This may be overridden to support
   *  basic non-blocking, or streaming multiplexed I/O.
   *
   *  The default implementation attempts to wait until the entire request has 
   *  arrived before routing the request to the server process.  The request 
   *  will not be routed until this occurs.
   *
   *  NOT PROVIDED:  Reply's are routed to the same clients handler.  This is 
   *  a connection level redirect only where polled clients are served for their
   *  associated remote server processes.
   **/

  public static void route(VirtualCircuit parentConnection) throws java.io.IOException, CannotLink
  {
    // Routing always begins a call with activity, whatever the circuit holds.
    beginCall(true);
    parentConnection.route();
  }

  /**
   * The default does nothing. Subclasses override it to route within a session.
   */
  protected void sessionRoute(VirtualCircuit parentConnection)
    throws java.io.IOException, CannotLink
  {}
  
  /** Number of virtual circuits currently linked to sessions.
   **/
  public static native int openLinkedCircuits();
  
  /** Number of seconds which Presentation objects must wait for
   *  a request from a client before its session expires.  
   *  New sessions inherit this value at their time of creation.
   **/
  public static void sessionTimeout(int maxIdleTime) {

    // quietly enforce minimum timeout of three seconds
    SessionScavenger.timeoutSession(Math.max(maxIdleTime, 3));
  }

  /**
   * No minimum is applied here, unlike sessionTimeout.
   */
  public static void sessionTimeoutOfMax(int maxAge)
    {
      SessionScavenger.timeoutSessionMax(maxAge);
    }

  public static native void setSessionTimeout(int maxIdleTime);

  /* ----------------------------------------------------------------------- */
  /* Presentation IMPLEMENTATION Methods and Variables 			     */
  /* ----------------------------------------------------------------------- */  
  /** Returns the index for the Presentation for the given class name
   **/
  static native int presentationIndexOf (String presentation);
  
  protected abstract void service(Socket vc);
  
  private static InetAddress presInetAddress()
    {
      InetAddress ret = null;

      try {
	ret = InetAddress.getByName("255.255.255.255");
      }
      catch (UnknownHostException e) {
      }

      return ret;
    }

  private int presentationIndex() {
    // The native index is looked up on every call from the fully qualified class name.
    return presentationIndexOf (presentationString());
  }

  /** Returns the string identifying the presentation protocol which 
   *  this connection handler uses: the Fully Qualified Name of the
   *  presentation class.
   **/
  private String presentationString() {        
    return getClass().getName();          
  };  

  public static void processRequest(VirtualCircuit connection) throws java.io.IOException 
    {
      connection.processRequest();
    }
}
