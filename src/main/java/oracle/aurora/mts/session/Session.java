package oracle.aurora.mts.session;

import com.sun.server.util.Alarm;
import com.sun.server.util.AlarmManager;

import java.util.Vector;

import javax.naming.NamingException;

import oracle.aurora.mts.log.NullTraceLog;
import oracle.aurora.mts.log.TraceLog;
import oracle.aurora.namespace.SessionInitialContext;
import oracle.aurora.realm.SessionRealm;
import oracle.aurora.util.ClassForName;

/**
 * <code>Session</code> is a class that maintains the state of the 
 * user of the AuroraJServer.
 * 
 */

public abstract class Session {
	
	
	/**
	 * Created lazily by schedule(); it stays null until the first alarm, and
	 * SessionImpl.handleAlarms returns early while it is null.
	 */
	protected AlarmManager am; 	/** Alarm manager for session **/
	
	/**
	 * SessionImpl clears this at the end of each call, so the next schedule() starts a fresh
	 * daemon thread.
	 */
	protected boolean alarmThreadActive = false;
	
/**
 * <p>
 * This instance variable represents the maximum amount of time, in seconds, that a
 * session can be inactive before it is automatically terminated.
 * </p>
 * <p>
 * Setting this value to -1 means that the session does not have a maximum
 * inactivity time.
 * </p>
 * 
 */
	
	protected int maxInactivity;
	
/**
 * <p>
 * This instance variable represents the maximum amount of time, in seconds, that a
 * session can exist without having a connection open before it is automatically terminated.
 * </p>
 * <p>
 * Setting this value to -1 means that the session does not have such a limit.
 * The default value is zero.
 * </p>
 * 
 */
	
	protected int maxNoConnections = 0;
	
/**
 * <p>
 * When TRUE, no session timeouts are set and the session ends only
 * when it is ended explicitly.
 * </p>
 * <p>
 * This is FALSE by default.
 * </p>
 * 
 */
	
	protected boolean manual = false;
	
	
/**
 * <code>initialContext</code> is an instance variable that refers 
 * to the initial context of the session.
 * 
 */	
	protected SessionInitialContext initialContext;
	
	
	
/**
 * <code>sessionRealm</code> is an instance variable that manages 
 * the session identities for this session.
 * 
 */

	protected SessionRealm sessionRealm;
	
	
/**
 * <code>lifecycleListeners</code> is a vector of all of the listeners
 * which want notification of session inactivity.
 * 
 */
	
	protected Vector lifecycleListeners;
	
	
/**
 * Sole constructor
 * 
 */

	protected Session (SessionRealm id_realm) {
		// No inactivity limit by default, while maxNoConnections keeps its default of 0.
		maxInactivity = -1;
		sessionRealm = id_realm;
	}

	/**
	 * Starts the alarm manager as a daemon thread.
	 * 
	 * 
	 */
	protected void activateAlarmThread() {
		// Daemon, so the alarm thread never keeps the VM alive. schedule() calls this only while
		// alarmThreadActive is false.
		Thread alarmThread = new Thread(am); 
		alarmThread.setDaemon(true);
		alarmThread.start();
		alarmThreadActive = true;
	}
	
	/** Add a SessionStateListener to the listeners vector */
	
	public void addSessionStateListener(SessionStateListener listener){
		// Null means no listeners. removeSessionStateListener restores null after the last
		// removal, and the listener loops check for null.
		if (lifecycleListeners == null) 
			{ lifecycleListeners = new Vector(); }
		lifecycleListeners.add(listener);
	}
	
/** <p>
 * Terminate this session.
 * </p>
 */
  
  public abstract boolean endSession();
  
  /**
 * Retrieves the error log for this session
 * 
 */
  
  private static TraceLog errorLog;
  
  public static TraceLog getErrorLog(){
    // Falls back to a plain TraceLog on System.out. Once this has run, setErrorLog refuses any
    // replacement, because that default is not a NullTraceLog.
    if (errorLog == null)
      errorLog = new TraceLog(System.out);
    return errorLog;
  };
  
  
  /** 
 	*  Retrieves the event log for this session
 * 
 */
  
  private static TraceLog eventLog;
  
  public static TraceLog getEventLog(){
    // The default discards events and, being a NullTraceLog, can still be replaced once by
    // setEventLog.
    if (eventLog == null)
      eventLog = new NullTraceLog();
    return eventLog;
  };
  
  
/** <p>
 * Returns the current value of the manual session end flag.
 * </p>
 * 
 * @return Current value of the manual session end flag.
 * 
 */
  
  public boolean getManualSesssionEnd() {
	  return manual;
  }
  
  
/** <p>
 * Returns the length of time, in seconds, that the session can be inactive before it
 * automatically terminates.
 * </p><p>
 * A value of -1 means that no limit is placed on the session's inactivity time.
 * </p>
 * 
 * @return Inactivity time, in seconds, of the session, or -1 if value is 
 * unlimited.
 * 
 */

	public int getMaxInactivityInterval(){
		return this.maxInactivity;
	}
	
	
/** <p>
 * Returns the length of time, in seconds, that the session can exist without an open connection 
 * before it automatically terminates.
 * </p><p>
 * A value of -1 means that no limit is placed on the session's time without connections.
 * </p>
 * 
 * @return Number of seconds that the session can exist without an open connect,
 * or -1 if value is unlimited.
 * 
 */

	public int getMaxNoConnectionsInterval(){
		return this.maxNoConnections;
	}

/**
 * <p>
 * Returns a new initial context built from the system properties.
 * </p>
 *
 * @return the initial context of the session.
 * 
 * @see javax.naming.Context
 * 
 */

	public SessionInitialContext initialContext(){
		// Builds a new context on every call rather than returning the initialContext field.
		// NamingException surfaces as IllegalStateException.
		try { return new SessionInitialContext(System.getProperties()); }
		catch (NamingException e) { 
			throw new IllegalStateException("Cannot get initial context of the Session");
		}
	}
	
/**
 * Starts the alarm manager as a daemon thread.
 * 
 */	
	
	protected void initializeAlarms(){
        	Thread alarmThread = new Thread(am); 
		alarmThread.setDaemon(true);
		alarmThread.start();
		alarmThreadActive = true;
	}
	

	/*
     * System property naming the SESSION_INIT class
     * that initializes the session.
     */
    private static final String INIT_KEY = "oracle.aurora.mts.session.INIT";
    
	// Holds The Initial Session
    
    public static final Session THIS_SESSION = initialize_session();

	/** Initializes the session obtained from {@link #THIS_SESSION}. */
    
    private static Session initialize_session(){
  	  
  	  try {

  		  // The class name comes from the INIT_KEY system property. The class needs a no-argument
  		  // constructor and must implement SESSION_INIT.
  		  Class init = ClassForName.lookupClass_default(System.getProperty(INIT_KEY));

  		  SESSION_INIT s = (SESSION_INIT) init.newInstance();

  		  // initializeSession must call setSessionSingleton and setIdentityManager; the checks
  		  // below reject a session that is missing either.
  		  s.initializeSession();

  	  } catch (Throwable e) {
  		  // If the failure came from a static initializer, print its wrapped cause; otherwise
  		  // print the throwable itself. Any failure becomes IllegalStateException. Because this
  		  // runs while THIS_SESSION is initialized, callers see it as ExceptionInInitializerError.
  		  try { ((ExceptionInInitializerError) e).getException().printStackTrace(); }
  		  catch (ClassCastException ee) { e.printStackTrace(); };
  		  throw new IllegalStateException("Cannot initialize the session: "+e.getMessage());
  	  };
  	  // SINGLETON and IDENTITY_MANAGER are declared after THIS_SESSION with no initializer. Static
  	  // initializers run in textual order, so adding "= null" to either would reset it after this
  	  // method has set it.
  	  if (SINGLETON == null)
  		  throw new IllegalStateException("Session singleton not set!");
  	  if (IDENTITY_MANAGER == null)
  		  throw new IllegalStateException("Session identity manager not set!");
  	  
  	  return SINGLETON;
    }
    
    /**
     * Holds session's identity manager.
     * It is set during initialization with help of <code>setIdentityManager()</code> call
     * and can not be changed by any other call. 
     */
    
    protected static SessionIdentityManager IDENTITY_MANAGER;
    
	/**
	 * Holds the singleton Session instance. It is set during initialization with
	 * <code>setSessionSingleton()</code> and can not be changed afterwards.
	 */  
    private static Session SINGLETON;
    
	/**
	 * Sets singleton. It can be set only once; any later call throws
	 * SecurityException.
	 * 
	 * 
	 * @param s
	 *          Singleton to set
	 */    
    public static void setSessionSingleton(Session s){
    	// Once-only. A null argument leaves it unset, so a later call may still set it.
    	if (SINGLETON != null)
    		throw new SecurityException("Session singleton already set");
    	SINGLETON = s;
    }
    
    /**
     * Removes <code>listener</code> from the list of all Session listeners invoking
     * it on each session life cycle point.
     *
     */
    public void removeSessionStateListener(SessionStateListener listener){
      if (lifecycleListeners == null) return;
      lifecycleListeners.removeElement(listener);
      if (lifecycleListeners.size() == 0) lifecycleListeners = null;
    }

    /**
     * Schedules <code>alarm</code> with the session's alarm manager. If needed,
     * it creates an alarm manager and starts alarm daemon thread.
     *
     * @param alarm <code>Alarm</code> to schedule.
     *
     */
    synchronized public void schedule(Alarm alarm){
    	// Synchronized so that concurrent first calls create a single manager and start at most
    	// one thread per cycle.
    	if (am == null) {
    		am = new AlarmManager();
    	}
    	if (! alarmThreadActive) {
    		this.activateAlarmThread();
    	}
    	am.schedule(alarm);
    }
  
  public abstract SessionIdentifier sessionID();
  
  /**
 * Returns this <code>Session</code>'s default <code>SessionRealm</code>. 
 * The <code>SessionRealm</code> is used to retrieve a privileged user for 
 * this session. 
 * 
 * @return  default session realm.
 */
  public SessionRealm sessionRealm(){
    return sessionRealm;
  }
  
  
  public static synchronized boolean setErrorLog(TraceLog log){
    // Replacement is allowed only while the current log is unset or a NullTraceLog; false means
    // the existing log was kept. Passing null makes it unset again.
    if (errorLog == null ||	errorLog instanceof NullTraceLog) {
      errorLog = log;
      return true;
    } else return false;
  }
  
  public static synchronized boolean setEventLog(TraceLog log){
    if (eventLog == null ||	eventLog instanceof NullTraceLog) {
      eventLog = log;
      return true;
    } else return false;
  }
  
  /** 
   * Sets session identity manager.
   * Only one call is allowed, all other calls will result to SecurityException
   */
  
  public static void setIdentityManager( SessionIdentityManager manager ){
	  // Once-only, like setSessionSingleton; a null argument leaves it unset.
	  if (IDENTITY_MANAGER != null)
		  throw new SecurityException( "Session identity manager already set" );
	  
	  IDENTITY_MANAGER = manager;
  }
  
  
/** <p>
 * Sets whether this session will end only when it is ended explicitly.
 * This is disabled by default.  If set to TRUE no session timeouts are
 * set and the state listeners are not asked for timeout intervals.
 * </p>
 * 
 * @param manual - TRUE if the session can only be terminated explicitly,
 * FALSE otherwise (the default).
 * 
 */
  
  public void setManualSesssionEnd(boolean manual) {
	  // Read by SessionImpl.setSessionTimeout at the end of each call, so a change takes effect
	  // then.
	  this.manual = manual;
  }
  
 /**
 * <p>
 * Set the length of time, in seconds, that this session can be inactive
 * before it automatically terminates.  
 * Passing a value of -1 means that the session will have no maximum
 * inactivity time.
 * </p>
 * 
 * @param seconds - amount of time, in seconds, for inactivity.
 * 
 */

	public void setMaxInactivityInterval(int seconds) {
		this.maxInactivity = seconds;
	}
	
/**
 * <p>
 * Set the length of time, in seconds, that this session can exist without an
 * open connection before it automatically terminates.
 * Passing a value of -1 means that the session will have no maximum limit.
 * </p>
 * <p>
 * This value defaults to zero, which means that a session ends as soon as it
 * no longer has an open connection.
 * </p>
 * 
 * @param seconds - amount of time, in seconds, for which the session can not have any
 * open connections.
 * 
 */

	public void setMaxNoConnectionsInterval(int seconds) {
		// With 0, a session that has no open circuits and no inactivity limit ends at the end of
		// the current call.
		this.maxNoConnections = seconds;
	}
}
