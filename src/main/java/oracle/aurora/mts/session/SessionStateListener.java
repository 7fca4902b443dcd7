package oracle.aurora.mts.session;

/**
 * <p>
 * Interface for an object which wants to be notified when a session
 * becomes inactive.
 * </p>
 * 
 */

public interface SessionStateListener {
	
	
/**
 * <p>
 * Method that is invoked when the session is inactive.
 * </p>
 * 
 * @param timeInactive - the amount of time, in milliseconds, that 
 * the session has been inactive.  
 * 
 */
	
	public void inactive(long timeInactive);
	
/**
 * <p>
 * Method that determines after how many seconds this 
 * object wants to be notified again, or -1 for no such limit.
 * </p>
 * 
 * @param currentTime - the current time, in milliseconds.
 * 
 */
	
	public int timeoutInterval(long currentTime);
	
	
}
