package oracle.aurora.mts;

import com.sun.server.util.ExProperties;
import com.sun.server.util.LocalStringManagerImpl;
import com.sun.server.util.ServerTracer;
import com.sun.server.util.StringMatchResult;
import com.sun.server.util.StringMatcher;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.net.ssl.SSLSocket;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import oracle.aurora.mts.log.NullStream;
import oracle.aurora.mts.log.TraceLog;
import oracle.aurora.mts.servlet.ServletContextImpl;
import oracle.aurora.mts.session.Session;
import oracle.aurora.mts.session.SessionIdentityManager;
import oracle.aurora.namespace.SessionBasedContext;
import oracle.aurora.namespace.SessionInitialContext;
import oracle.aurora.namespace.filesystem.FSContext;

/**
 * Instances are made with clone(), which runs postClone to rebuild the root, logs, pipeline and
 * servlet contexts from params. Other fields stay shared with the source.
 */
public class Service implements Cloneable
{
  protected  String    serviceName;  // pickup service name from parameters in set parameters
  protected  Context  serviceRoot;    // set by postClone
  protected  ServiceParameters                 params;
  protected  ProcessingSupport processingSupport;

  protected  ClassLoader loader;
  protected  ServerTracer tracer;
  protected  ServletContextImpl defaultServletContext;
  protected  StringMatcher      servletContexts;
  protected  TraceLog errorLog;
  protected  TraceLog eventLog;

  /**
   * Set at most once. It must be set before the first postClone, because setInitialSessionIdentity
   * calls it without a null check.
   */
  static SessionIdentityManager IDENTITY_MANAGER;

  /**
   * Static, so only the first successful reauthorization sets it. Later clones log and skip.
   */
  static boolean initialIdentitySet = false;

  /** Execute the Servlet bound to the given name.
    */
  public void
  callServletService(String name, ServletRequest req, ServletResponse res)
    throws ServletException, InstantiationException, IOException
  {
    Servlet servlet = getServlet(name);
    servlet.service(req, res);
  }

  protected Object
  clone()
  {
    try {
      // Shallow copy; postClone replaces the derived fields before the clone is returned.
      Service xeroxed = (Service) super.clone();
      return xeroxed.postClone();
    }
    catch(CloneNotSupportedException e) {
      throw new IllegalStateException(
        new StringBuffer().append("Unable to clone Service: ").append(this).toString());
    }
  }

  /**
   * @return <code>path</code> and <code>base</code> composed by the service root,
   *         <code>base</code> if <code>path</code> is null, or null on a NamingException.
   */
  public String
  composeName(String path, String base)
  {
    // A null path returns base without touching the service root.
    if (path == null)
      return base;
    try {
      return getServiceRoot().composeName(path, base);
    }
    catch (NamingException e) {
      return null;
    }
  }

  protected ServletContextImpl
  createContext(Name absolute, Context backingContext)
  {
    return new ServletContextImpl(this, absolute, backingContext);
  }

  public TcpEndpoint
  createEndpoint(Socket s)
  {
    // SSL sockets get an SSLEndpoint so their session attributes can be read.
    if(s instanceof SSLSocket)
      return new SSLEndpoint(s);
    return new TcpEndpoint(s);
  }

  /** Convenience method.  Equivalent to: <code>processingSupport.createProcessingState(handler)</code>,
   *  or null if there is no processing support.
   */
  public ProcessingState
  createProcessingState(EndpointHandler handler)
  {
    if (processingSupport == null)
      return null;
    return processingSupport.createProcessingState(handler);
  }

  public ServletContextImpl
  getContextFor(String servletName)
  {
    // Needs setServletContexts to have run. With no match it falls back to the default context,
    // which can be null.
    StringMatchResult rslt = servletContexts.match(servletName);
    if (rslt == null)
      return getDefaultServletContext();
    return (ServletContextImpl)rslt.getTarget();
  }

  public ServletContextImpl getDefaultServletContext() {
	  if (defaultServletContext != null)
		  return defaultServletContext;
	  // Built on first use and cached. On failure null is returned, and the next call tries again.
	  try {
		  defaultServletContext = createContext(SessionBasedContext.PARSER.parse("/"), serviceRoot);
		  return defaultServletContext;
	  } catch (Exception e) {
		  return null;
	  }
  }

  public final ServiceEndpoint[]
  getEndpoints()
  {
    return params.getEndpoints();
  }

  /** Access to the Service's backing <code>ExProperties</code> object. */
  public ExProperties
  getEnvironment()
  {
    return params.getEnvironment();
  }

  /** Return the <code>TraceLog</code> to use for error messages. */
  public TraceLog
  getErrorLog()
  {
    return errorLog;
  }

  /** Return the <code>TraceLog</code> to use for event messages. */
  public TraceLog
  getEventLog()
  {
    return eventLog;
  }

  public final ServiceParameters
  getParameters()
  {
    return params;
  }

  /** Return the real path corresponding to a virtual path. */
  public String
  getRealPath(String path)
  {
    return getTranslatedPath(path);
  }

  /**
   * The <code>serviceRoot</code> is a <code>Context</code> in which
   * all lookups occur.
   */
  public final Context
  getServiceRoot()
  {
    return serviceRoot;
  }

  /**
   * Return a <code>Servlet</code> bound to a name relative to the service root.
   */
  public Servlet
  getServlet(String absoluteName)
    throws ServletException, InstantiationException
  {
    return getContextFor(absoluteName).lookupServlet(absoluteName);
  }


  /** 
   * Translates a virtual path to a filesystem path, or null if the path
   * is not bound to a <code>File</code> or an <code>FSContext</code>.
   * @see java.io.File
   */
  public String 
  getTranslatedPath(String vpath)
  {
    if (vpath == null)
      return null;
    Object obj = null;
    try {
      // lookupLink does not follow a link bound at the final name. An FSContext is tried before a
      // File, and any other binding gives null.
      obj = getServiceRoot().lookupLink(vpath);
    }
    catch (NamingException e) {
      return null;
    }
    try {
      return ((FSContext)obj).getBackingDirectory().getAbsolutePath();
    }
    catch (ClassCastException e) {
      try {
        return ((File)obj).getAbsolutePath();
      }
      catch (ClassCastException ee) {
        return null;
      }
    }
  }

  protected LocalStringManagerImpl
  localStrings()
  {
    if(localStrings == null)
      localStrings = new LocalStringManagerImpl(getClass());
    return localStrings;
  }

  /**
   * @return the <code>Object</code> bound to <code>name</code> relative to this Service's 
   *         <code>serviceRoot</code>.
   * @exception NamingException
   */
  public Object
  lookup(String name)
    throws NamingException
  {
    return serviceRoot.lookup(name);
  }

  /**
   * Return the <code>File</code> object named by <code>path</code>.  Supports
   * <code>File</code> bindings and
   * {@link oracle.aurora.namespace.filesystem.FSContext FSContext}.
   */
  public File
  lookupFile(String filePath)
  {
    Object o = null;
    try {
      o = serviceRoot.lookupLink(filePath);
    }
    catch (NamingException e) {
      return null;
    }
    try {
      // Here a File is tried before an FSContext. A name bound to null returns null.
      return (File)o;
    }
    catch (ClassCastException e) {
      try {
        return ((FSContext)o).getBackingDirectory();
      }
      catch (ClassCastException ee) {
        return null;
      }
    }
  }

  /**
   * @return a <code>File</code> object corresponding to <code>filePath</code> relative
   *         to <code>base</code> within the <code>serviceRoot</code>,
   *         <code>null</code> otherwise.
   */
  public File
  lookupFile(String base, String filePath)
  {
    try {
      return lookupFile(serviceRoot.composeName(filePath, base));
    }
    catch (NamingException e) {
      return null;
    }
  }

  /**
   * A utility called at the end of clone() to initialize some derivative fields values
   * based on the newly cloned state.
   */
  protected Service
  postClone()
  {
    trace("Clone");
    try {
      // Each clone looks up its own root from params through a fresh SessionInitialContext. A
      // failure aborts the clone.
      serviceRoot = (Context)new SessionInitialContext().lookup(params.getRoot());
    }
    catch (NamingException e) {
      throw new IllegalStateException(
        new StringBuffer("Cannot get Service Root: ").append(e.getMessage()).toString());
    }
	// Must follow the root lookup, because the identity is the owner of serviceRoot.
	setInitialSessionIdentity();
	try {
    		// An unusable log falls back to a NullStream writer, so neither log is null after
    		// postClone. process relies on errorLog.
    		errorLog = new TraceLog(params.getErrorLog().getWriter());
	} catch (IOException e) {
		errorLog = new TraceLog((new NullStream()).getWriter());
	}
	try {
    		eventLog = new TraceLog(params.getEventLog().getWriter());
	} catch (IOException e) {
		eventLog = new TraceLog((new NullStream()).getWriter());
	}
    errorLog.setLevel(params.getErrorLogLevel());
    eventLog.setLevel(params.getEventLogLevel());
    // The pipeline in params is a prototype. It is cloned so its stages are bound to this Service.
    processingSupport = params.getPipeline();
    if (processingSupport != null)
      processingSupport = processingSupport.clone(this);
    // Runs after serviceRoot is set, because each path is looked up in it.
    setServletContexts(params.getServletContextPaths());
    return this;
  }

  /** Delegates to the protected pipeline. */
  public boolean
  process(ProcessingState state, ServletRequest req, ServletResponse res)
  {
    if (processingSupport != null) {
      return processingSupport.process(state, req, res);
    }
    TraceLog error = getErrorLog();
    error.write(1, localStrings().getLocalString("service.cannot_init1", "ProcessingSupport not inited, check the configuration files."));
    return false;
  }

  public static void
  setIdentityManager(SessionIdentityManager manager)
  {
    // Once set, the manager cannot be replaced; a second call throws SecurityException.
    if (IDENTITY_MANAGER != null)
      throw new SecurityException("Session identity manager already set");
    IDENTITY_MANAGER = manager;
  }

  /**
   * The initial Session is created by 'reauthorizing' as the owner
   * of the Service Context.
   */
  void
  setInitialSessionIdentity()
  {
    if (initialIdentitySet) {
      Session.getErrorLog().write(1, "Session identity already set.  Attempt to reset");
      return;
    }
    SessionBasedContext ctx = null;
    try {
      // A root that is not a SessionBasedContext is logged at level 3 and aborts with
      // SecurityException.
      ctx = (SessionBasedContext)serviceRoot;      
    }
    catch (ClassCastException e) {
      TraceLog log = Session.getErrorLog();
      String msg = "Service Context is not a oracle.aurora.namespace.SessionBasedContext/nCannot set session identity";
      log.write(3, msg);
      throw new SecurityException(msg);
    }
    try {
      IDENTITY_MANAGER.reauthorize(ctx.getOwner());
      // Set only after reauthorize succeeds, so the next clone retries a failed attempt.
      initialIdentitySet = true;
    }
    catch (NamingException e) {
      TraceLog log = Session.getErrorLog();
      String msg = "Cannot retrieve Owner of Service Root";
      log.write(3, msg);
      log.write(3, e);
      throw new SecurityException(msg);
    }
    return;
  }

  /**
   * Stores the given parameters and takes the service name from them.
   */
  protected void 
  setParameters(ServiceParameters params)
    throws ConfigException
  {
    trace("Initialize");
    this.params = params;
    // Until this runs, toString shows "<null>" and trace messages carry no service name.
    serviceName = params.getName();
  }

  protected void
  setProcessingSupport(ProcessingSupport p)
  {
    processingSupport = p;
  }

  /**
   * Prebuild list of paths for ServletContextImpl objects with their corresponding
   * root contexts.
   */
  protected void
  setServletContexts(String[] paths)
  {
      // Each call replaces the matcher. Null paths leave it empty.
      servletContexts = new StringMatcher();
      if (null == paths)
          return;
      Context context = null;
      for (int i = 0; i < paths.length; i++) {
          try {
              context = (Context)lookup(paths[i]);
              // Each context is rooted at "/" of the looked-up context. A path that fails is
              // printed and skipped, and the rest are still registered.
              servletContexts.put(paths[i], createContext(SessionBasedContext.PARSER.parse("/"), context));
          }
          catch (Exception e) {
              e.printStackTrace();
          }
      }

  }

  public String
  toString()
  {
    return new StringBuffer(getClass().getName()).append(" <").append(serviceName).append('>').toString();
  }

  /* Tracing */

  public void
  trace(String msg)
  {
    if (tracer().isTracing()) {
      if (serviceName != null)
        tracer().trace(new StringBuffer(serviceName).append(": ").append(msg).toString());
      else
        tracer().trace(msg);
    }
  }

  protected ServerTracer
  tracer()
  {
    // Created on first use and named after the runtime class.
    if (tracer == null)
      tracer = new ServerTracer(getClass().getName());
    return tracer;
  }


  //----------------------------------------------------------------------
  // Constants, Statics
  //----------------------------------------------------------------------
  static LocalStringManagerImpl localStrings;

}
