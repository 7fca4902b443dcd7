package oracle.aurora.mts.session.rdbms;

import com.sun.server.util.Alarm;

import java.util.Enumeration;

import oracle.aurora.memoryManager.Callback;
import oracle.aurora.memoryManager.EndOfCallRegistry;
import oracle.aurora.mts.session.Session;
import oracle.aurora.mts.session.SessionIdentifier;
import oracle.aurora.mts.session.SessionStateListener;
import oracle.aurora.net.Presentation;
import oracle.aurora.net.SessionID;
import oracle.aurora.rdbms.DbmsRealm;
import oracle.aurora.vm.OracleRuntime;

/**
 * <code>SessionImpl</code> is the RDBMS-specific subclass of 
 * {@link Session}.  It ends the session when a session end
 * is requested explicitly or it times out.
 * 
 * 
 */

public class SessionImpl extends Session implements Callback {
	public static boolean DEBUG = false;
	private static boolean beginningOfCall = true;
	
	private static int calls = 0;	
	// in centiseconds
	private static final int MIN_SESSION_TIMEOUT= 450;
	
	private boolean sessionEndRequested = false;
	private boolean sessionHasActivity = false;
	/**
	 * 0 means no activity has been recorded yet; only setSessionTimeout updates it.
	 */
	private long lastActivity = 0;
	
	SessionImpl() {
		super(DbmsRealm.SINGLETON);
	}
	
	private  void  _beginCall(boolean hasActivity){
		// Must be incremented before timeoutSession, which skips the checks when calls is 1.
		calls++;
		sessionHasActivity = sessionHasActivity || hasActivity;
		if (DEBUG)
			System.out.println("Call #" + calls);
		// Exits before any work if the previous call requested the end of the session.
		processEndSessionRequest();
		long inactiveInterval = timeoutSession(hasActivity);
		// set end of call callback
		EndOfCallRegistry.registerCallback(this, null);
		//handle ready alarms
		handleAlarms(true);
		//inform callback listeners
		if (lifecycleListeners != null) {
			// Listeners get the milliseconds since the last activity, or 0 on the first call.
			Enumeration e = lifecycleListeners.elements();
			while (e.hasMoreElements()){
	  			SessionStateListener l = (SessionStateListener) e.nextElement();
	  			l.inactive(inactiveInterval);
	  		}
		}
		// Checked again because timeoutSession or a listener may have requested the end during
		// this call.
		processEndSessionRequest();
	}
	
	/**
	 * Run at the end of call.  This method sets the <code>beginningOfCall</code>
	 * variable to TRUE and exits the session if requested.
	 *
	 */
	 public void act(Object argument){
		 processEndSessionRequest();
		 //set the thread to inactive instead of having to stop it
		 alarmThreadActive = false;
		 setSessionTimeout();
		 processEndSessionRequest();
		 beginningOfCall = true;
		 // Reset only after setSessionTimeout, which reads it to update lastActivity.
		 sessionHasActivity = false;
		}
		
/**
 * Runs at the beginning of call.  This method sets the <code>beginningOfCall</code>
 * variable back to FALSE and makes sure inactivity timeouts have not been exceeded.
 * 
 * @param hasActivity - TRUE if activity, FALSE if no activity
 * 
 */

	public static synchronized void  beginCall(boolean hasActivity){
		// beginningOfCall lets _beginCall run only once per call; act reopens it at the end of the
		// call.
		if (beginningOfCall) {
		    beginningOfCall = false;
			((SessionImpl)THIS_SESSION)._beginCall(hasActivity);
		}
	};
	
/** <p>
 * Returns the number of calls that this session has processed.
 * </p>
 * 
 * @return number of calls into the server.
 * 
 */
	
	public static int calls() { return calls; }
	
	public boolean endSession(){
		// The flag is set only if the runtime agrees. Once set it stays true, and the exit happens
		// later in processEndSessionRequest.
		if (OracleRuntime.prepareToEndSession()) {
			sessionEndRequested = true;
		} else if (DEBUG)
			System.out.println("Prepare to end session returned false");
		return sessionEndRequested;
	}
	
	
 /**
  * Fires all ready alarms.  If <code>start</code> is TRUE and alarms
  * remain, starts the alarm thread.
  * 
  */
	private void handleAlarms(boolean start) {
		if (am == null)
			return;
		if (DEBUG)
			System.out.println("Handling ready alarms");
		Alarm ready = am.getNextActiveAlarm();
		// Fires every ready alarm before checking whether any alarms remain.
		while (ready != null) {
			ready.fire();
			ready = am.getNextActiveAlarm();
		}
		//if any alarms remain, start the alarm thread
		if (start && !am.isEmpty()) {
			if (DEBUG)
				System.out.println("Starting AlarmManager Thread");
			this.activateAlarmThread();
		}
	}
	
	private void processEndSessionRequest() {
		if (sessionEndRequested) {
			if (DEBUG) {
				System.out.println("Session end requested, really exiting the session");
			}
				OracleRuntime.exitSession(0);
		}
	}
	
	
	public SessionIdentifier sessionID() {
		return SessionID.THIS_SESSION;
	}

    	private void setSessionTimeout()	{
    		//exit clause: manual sessions set no timeouts
    		if (manual){
    			return;
    		} else if (sessionHasActivity) {
    			lastActivity = System.currentTimeMillis();
    		}
    		//current information about this connection
    		int openCircuits = Presentation.openLinkedCircuits();
    		if (DEBUG) {
    			System.out.println("Set Session Timeout Logic");
    			System.out.println("    sessionHasActivity: " + sessionHasActivity);
    			System.out.println("    lastActivity: " + lastActivity);
    			System.out.println("    open circuits: " + openCircuits);
    			System.out.println("    maxInactivity: " + maxInactivity);
    			System.out.println("    maxNoConnections: " + maxNoConnections);
    		}
    		//first, calculate global timeout
    		int globalTimeout = maxInactivity;
    		// With no open circuits, the larger of the two limits applies. Example: maxInactivity
    		// 60 and maxNoConnections 0 give 60.
    		if (openCircuits == 0 && maxNoConnections != -1) {
    			if (globalTimeout == -1)
    				globalTimeout = maxNoConnections;
    			else globalTimeout = Math.max(maxNoConnections, globalTimeout);
    		}
    		if (DEBUG)
    			System.out.println("    global timeout: " + globalTimeout);
    		long lifecycleTimeout = -1;
    		//now, calculate all of the lifecycle timeouts
    		long currentTime = System.currentTimeMillis();
    		if (lifecycleListeners != null) {
    			Enumeration e = lifecycleListeners.elements();
    			while (e.hasMoreElements()){
    				SessionStateListener l = (SessionStateListener) e.nextElement();
    				long timeoutInterval = l.timeoutInterval(currentTime);
    				// Listeners answering -1 are ignored; among the rest, the smallest interval
    				// wins.
    				if (timeoutInterval != -1) {
    					if (lifecycleTimeout == -1)
    						lifecycleTimeout = timeoutInterval;
    					else lifecycleTimeout = Math.min(lifecycleTimeout, timeoutInterval);
    				}
    			}
    		}
    		if (DEBUG)
    			System.out.println("    lifecycle timeout: " + lifecycleTimeout);
    		//finally compute the actual timeout
    		long timeout = -1;
    		if (globalTimeout < 0) {
    			if (DEBUG)
    				System.out.println("    No Global Timeouts");
    			if (lifecycleTimeout < 0) {
    				if (DEBUG)
    					System.out.println("    No Lifecycle Timeouts");
    				//if no timeouts at all, just return from the method
    				return;
    			}
    			else timeout = lifecycleTimeout;
    		} else if (lifecycleTimeout >= 0){
    			// When both kinds of timeout exist, the larger one is used.
    			timeout = Math.max(globalTimeout, lifecycleTimeout);
    		} else timeout = globalTimeout;
    		//convert seconds to centiseconds and subtract the time elapsed
    		//since the last activity
    		timeout = timeout * 100;
    		// lastActivity is 0 until a call with activity has ended, so no correction is made
    		// before then.
    		if (lastActivity > 0) {
    			long correction = (System.currentTimeMillis() - lastActivity) / 10;
    			timeout = timeout - correction;
    			if (DEBUG)
    				System.out.println("    Timeout correction: " + correction + " centiseconds");
    		}
    		// Once the timeout has elapsed, endSession only sets a flag; the second
    		// processEndSessionRequest in act performs the exit.
    		if (timeout <= 0) {
    			if (DEBUG)
    				System.out.println("    Exiting session because timeout is zero");
    			endSession();
    			return;
    		} else timeout = Math.max(timeout, MIN_SESSION_TIMEOUT - 150);
    		if (DEBUG) {	
    			System.out.println("    Setting Timeout Pulse to: " + timeout + " centiseconds");
    		}
    		Presentation.setSessionTimeout((int) timeout);
    		return;
    	}

	
/**
 * <p>
 * Checks at the beginning of a call whether the inactivity or
 * no-connection timeouts have been exceeded, and requests the end of
 * the session if so.
 * </p>
 * 
 * @param hasActivity TRUE if the call has activity, FALSE otherwise.
 * @return
 * the time, in milliseconds, since the last activity, or 0 on the first call.
 * 
 */
	
	private long timeoutSession(boolean hasActivity){
		//only timeout sessions on the second (or greater) call
		if (calls == 1)
			return 0;
		//current information about this connection
		int openCircuits = Presentation.openLinkedCircuits();
		//current time
		long currentTime = System.currentTimeMillis();
		//time since last request
		long delta = currentTime - lastActivity;
		if (DEBUG) {
			System.out.println("Timeout Session Logic");
			System.out.println("    hasActivity: " + hasActivity);
			System.out.println("    open circuits: " + openCircuits);			
			System.out.println("    currentTime:  " + currentTime);
			System.out.println("    lastActivity: " + lastActivity);
			System.out.println("    delta:  " + delta);
			System.out.println("    maxInactivity: " + maxInactivity);
			System.out.println("    maxNoConnections: " + maxNoConnections);
		}
		// now check for timeouts	
		if (!hasActivity){
			// Only calls without activity can time out. The limits are in seconds and delta is in
			// milliseconds.
			if (maxInactivity >= 0 && delta >= maxInactivity * 1000) {
				if (DEBUG)
					System.out.println("Session timed out due to inactivity");
				//	The session has been inactive for at least the maxInactivity timeout...
				endSession();
				// Returns delta even after requesting the end; _beginCall performs the exit
				// afterwards.
				return delta;
			//now check for having no open connections
			} else if (openCircuits == 0 && maxNoConnections >= 0 && 
					delta >= maxNoConnections * 1000) {
				if (DEBUG)
					System.out.println("    Session timed out due to no connections");
				//	The session has had no connections for at least the maxNoConnections timeout...
				endSession();
				return delta;
			}
		}
		return delta;
	} 
}
