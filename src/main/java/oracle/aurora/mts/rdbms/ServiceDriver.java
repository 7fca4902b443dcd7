package oracle.aurora.mts.rdbms;

import com.sun.server.util.ExProperties;

import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;

import javax.naming.NamingException;

import oracle.aurora.debug.OracleAgent;
import oracle.aurora.mts.Service;
import oracle.aurora.mts.ServiceEndpoint;
import oracle.aurora.mts.ServiceManager;
import oracle.aurora.mts.session.Session;
import oracle.aurora.mts.session.rdbms.SessionImpl;
import oracle.aurora.net.NoPresentationException;
import oracle.aurora.net.Presentation;
import oracle.aurora.perf.OracleBTL;
import oracle.aurora.vm.OracleRuntime;

/*
 * Presentation that drives the service looked up by its service URL.
 */


public final class ServiceDriver extends Presentation  {

  //
  // Private instance data
  //

  private OracleAgent agent;
  /**
   * Set from the service environment; turns on per-call analysis and reporting.
   */
  private boolean analyze = false;
  
  /**
   * Counts nested _service calls so that only the outermost one is analyzed.
   */
  private int recursionDepth = 0;
  private Service service;
  private String serviceURL;
  /**
   * Maps each connection to its runner; entries are added in newConnection and dropped in
   * socketClosed.
   */
  private final Hashtable handlers = new Hashtable(7);

  // cached array of endpoints (info we get from service)
  private ServiceEndpoint[] endpoints;


 // Session environment properties

  public static final String SET_SESSION_GC_THRESHOLD     = "oracle.aurora.mts.session.gc.threshold";
  
  // Service visibility and initialization
  public static final String SERVICE_ANALYZE              = "oracle.aurora.mts.analyze.service";
  public static final String NAMESPACE_CACHE_STATEMENTS   = "oracle.aurora.namespace.cache.statements"; 

  // Service Visibility
  public static final String MTS_DEBUG             = "oracle.aurora.mts.debug";
  public static final String SESSION_DEBUG         = "oracle.aurora.mts.session.debug";
  public static final String NAMESPACE_DEBUG       = "oracle.aurora.mts.namespace.debug";
  public static final String REPORT_SESSION_SIZE   = "oracle.aurora.mts.report.session.size";
  public static final String REPORT_CALL_NUMBER    = "oracle.aurora.mts.report.call.number";
  public static final String REPORT_CALL_START_TIME= "oracle.aurora.mts.report.call.start.time";
  public static final String REPORT_CALL_END_TIME  = "oracle.aurora.mts.report.call.end.time";

  public static final String SCHEDULE_MEMSTAT      = "oracle.aurora.mts.schedule.memstat";
  public static final String MEMSTAT_PATHNAME       = "oracle.aurora.mts.memstat.pathname";
  public static final String MEMSTAT_BASENAME       = "oracle.aurora.mts.memstat.basename";

// BTL properties (software profiling)

  public static final String SCHEDULE_BTL_START    = "oracle.aurora.mts.schedule.btl.start";
  public static final String SCHEDULE_BTL_STOP     = "oracle.aurora.mts.schedule.btl.stop";

  public static final String BTL_PREFIX            = "oracle.aurora.mts.btl.prefix";
  public static final String BTL_TYPE              = "oracle.aurora.mts.btl.type";
  public static final String BTL_SAMPLE_LIMIT      = "oracle.aurora.mts.btl.sample.limit";
  public static final String BTL_EXCLUDE_JAVA      = "oracle.aurora.mts.btl.exclude.java";

// Debugger 
    
  public static final String DEBUGGER_START        = "oracle.aurora.mts.debugger.start";
  public static final String DEBUGGER_PROXY_HOST   = "oracle.aurora.mts.debugger.proxy.host";
  public static final String DEBUGGER_PROXY_PORT   = "oracle.aurora.mts.debugger.proxy.port";
  public static final String DEBUGGER_PROXY_TIMEOUT= "oracle.aurora.mts.debugger.proxy.timeout";


  /*
   * Looks up the service, caches its endpoints and applies the
   * session settings from its environment. Throws
   * NoPresentationException if the service cannot be found.
   */
    
  public ServiceDriver (String serviceURL) {
      this.serviceURL = serviceURL;
      try {
          //-----------------------------------------------
          // 1-Lookup the service
          //-----------------------------------------------
           
	  service =ServiceManager.lookup(serviceURL);
  
          //-----------------------------------------------
          // 2-Cache endpoint data returned by the service
          //-----------------------------------------------

          endpoints=service.getEndpoints();
          
          //-----------------------------------------------
          // 3 Get the properties of this service
          //-----------------------------------------------
          
          ExProperties env = service.getEnvironment();
     
          //-------------------------------------------------------
          // Statement caching is on, unless an analyzed service
          // sets it in its environment
          //-------------------------------------------------------
          
          analyze = env.getProperty(SERVICE_ANALYZE,false);
          
          // This is written to the JVM-wide system properties, so it affects everything in this
          // VM, not only this service. Only an analyzed service can turn statement caching off.
          if (analyze)
              System.getProperties().put(NAMESPACE_CACHE_STATEMENTS,env.getProperty(NAMESPACE_CACHE_STATEMENTS,"true"));
          else
              System.getProperties().put(NAMESPACE_CACHE_STATEMENTS,"true");
          
          //---------------------------------------------------------------------
          // 4-Set SESSION_GC_THRESHOLD    if specified in the session environment
          // attributes
          //---------------------------------------------------------------------
          
          long threshold = env.getProperty(SET_SESSION_GC_THRESHOLD,-1L);
          
          // -1 marks the property as absent; any other value, including 0, is passed on.
          if (threshold != -1) 
              OracleRuntime.setSessionGCThreshold(threshold);
     
      } catch(NamingException e) {             
          // A lookup failure becomes NoPresentationException carrying the URL and message.
          e.printStackTrace();
          throw new NoPresentationException(serviceURL + " : " + e.getMessage());
      }
  }

/*
 * Runs the endpoint runner for one request, analyzing the call
 * first when analysis is enabled.
 */
    
  protected void _service(MtsEndpointRunner runner) {

      // analyze runs before the depth is raised, so the outermost call sees depth 0.
      if (analyze)
          analyze();
      
      // The finally keeps the depth right when run throws.
      recursionDepth ++;
      try {
          runner.run();
      } finally {
          recursionDepth--;
      }
    
      if (analyze) {
          // The end time is logged at every depth, while the start time is logged only for
          // outermost calls.
          if (service.getEnvironment().getProperty(REPORT_CALL_END_TIME,false))
              Session.getEventLog().write("Call End Time: " + System.currentTimeMillis());
      }
  }

  /** Analyze this service invocation. Depending on the call number
   * and the service environment properties, this reports call
   * information and starts debugging and profiling tools.
   */
    
  private void analyze() {
      
      //-----------------------------------------------------------------
      // Only the outermost call is analyzed
      //-----------------------------------------------------------------
      
      if (recursionDepth>0) { 
          // Nested calls skip all reports and scheduled tools.
          return;
      }
      
  	// Number of calls
  	int call=SessionImpl.calls(); 
  
        //-----------------------------------------------
        // Get service environment properties
        //-----------------------------------------------
        
        ExProperties env=service.getEnvironment();
        
        //-----------------------------------------------
        // Done once per session, on its first call
        //-----------------------------------------------

        if (call==1) {

            //-----------------------------------------------
            // Start the debugger agent
            //-----------------------------------------------

            if(env.getProperty(DEBUGGER_START,false)) {
                // Defaults when absent: localhost, port 1638, timeout 30. The debugger and session
                // debug are set up only on the first call.
                String host=env.getProperty(DEBUGGER_PROXY_HOST,"localhost");
                int port=env.getProperty(DEBUGGER_PROXY_PORT,1638);
                long timeout=env.getProperty(DEBUGGER_PROXY_TIMEOUT,30L);
                try {
                    OracleAgent.start(host,port,timeout);
                } catch (Exception e) {
                    // A debugger that fails to start is reported but does not stop the call.
                    System.out.println("Error Starting debugger");
                    e.printStackTrace();
                }
            }
            // SessionImpl.DEBUG is static and is never reset to false here.
            if (env.getProperty(SESSION_DEBUG,false))
                SessionImpl.DEBUG = true;

        }
        
        //-----------------------------------------------
        // Report service information 
        //-----------------------------------------------
        
        if (env.getProperty(REPORT_CALL_START_TIME,false))
            Session.getEventLog().write("Call Start Time: " + System.currentTimeMillis());
        if (env.getProperty(REPORT_CALL_NUMBER,false))
            Session.getEventLog().write("Call Number: " + call);
        if (env.getProperty(REPORT_SESSION_SIZE,false))
            Session.getEventLog().write("Session Size: " + OracleRuntime.getSessionSize());

        //-----------------------------------------------
        // Schedule MemStat Dump
        //-----------------------------------------------
        if (call == env.getProperty(SCHEDULE_MEMSTAT,0)) {
            // Each scheduled step runs only on the call whose number equals its property; the
            // default is 0.
            String path = env.getProperty(MEMSTAT_PATHNAME,"/tmp/memstat");
            String base = env.getProperty(MEMSTAT_BASENAME,"memstat");
            OracleRuntime.scheduleMemStat(path,base);
        }
          
        //-----------------------------------------------
        // Start BTL (software profiling)
        //-----------------------------------------------
        if (call == env.getProperty(SCHEDULE_BTL_START,0)) {
            String prefix = env.getProperty(BTL_PREFIX,"/tmp/btl");
            int type = env.getProperty(BTL_TYPE,0);
            // The int default is widened to long.
            long sampleLimit = env.getProperty(BTL_SAMPLE_LIMIT,0);
            boolean excludeJava = env.getProperty(BTL_EXCLUDE_JAVA,false);
            OracleBTL.initBTL(prefix,type,sampleLimit,excludeJava);
            // initBTL runs before startBTL. Start and stop are separate call numbers, e.g. start 2
            // and stop 5 profile calls 2 through 4, since analyze runs before each call's work.
            OracleBTL.startBTL();
        }

        //-----------------------------------------------
        // Stop BTL
        //-----------------------------------------------
        
        if (call == env.getProperty(SCHEDULE_BTL_STOP,0)) {
            OracleBTL.terminateBTL();
        }

       
  }

  /*
   * Returns the first cached endpoint that accepts the given
   * connection, or null if none does.
   */

  ServiceEndpoint getServiceEndpoint(Socket connection) {
        
      // The first match wins, so endpoint order decides which endpoint takes a connection that
      // several accept.
      for(int i=0; i<endpoints.length; i++) {
	  if(endpoints[i].accept(connection)) {
	      return endpoints[i];
	  }
      }
      return null;
  }
    

  /*
   * Creates an endpoint runner for a new connection, registers it
   * for the connection and services the first request. Connections
   * that no endpoint accepts are closed and rejected.
   */

  protected void newConnection(Socket connection) {
      try {
	  ServiceEndpoint endpoint = getServiceEndpoint(connection);
	  if ( endpoint == null ) {
	      // The socket is closed before the SecurityException propagates; that exception is not
	      // caught below.
	      connection.close();
	      throw new SecurityException("Service: " + serviceURL +
		       " is not accepting connections to: <" +
		       connection.getLocalAddress() + ":" + connection.getLocalPort() + ">");
	  }
          
	  MtsEndpointRunner runner = new MtsEndpointRunner(service, endpoint, connection);
   
	  // The runner is registered before servicing so that later requests on this connection find
	  // it in service().
	  handlers.put(connection, runner);
	  _service(runner);

      } catch(IOException e) {
	  // If building the runner fails, nothing is registered and the connection is closed.
	  try { connection.close(); } catch ( IOException e2 ) { }
	  e.printStackTrace();
      }
  }
    

  /*
   * Services a further request on a known connection, using the
   * runner registered for it.
   */

  protected void service(Socket connection) {
      MtsEndpointRunner runner = (MtsEndpointRunner)(handlers.get(connection));
      
      // A connection without a registered runner is closed and rejected.
      if (runner == null) {
	  try { connection.close(); } catch ( IOException e ) { }
	  throw new IllegalStateException("No EndpointRunner for: " + connection);
      } 
      _service(runner);
  }
    
  // Forget the runner of a closed connection
  protected void socketClosed(Socket connection) {
      // After removal, service() on this socket throws IllegalStateException.
      handlers.remove(connection);
  }
    

}
