package oracle.aurora.net;

import oracle.aurora.mts.session.Session;

/**
 *
 * Controls when the current
 * session ends.
 */

public final class SessionScavenger {

    /**
     * Every method here changes only Session.THIS_SESSION, the session running the caller. The
     * three timeout methods first clear manual end and set the inactivity interval to -1, so the
     * no-connections interval alone decides when the session ends.
     */
    static public boolean DEBUG = false;

    /**
     * All members are static, so no instance is ever made. In timeoutSessionMax the interval only
     * grows: a current 600 and a request of 300 keep 600.
     */
    private SessionScavenger() {}

    /**
     * Method to keep the session from ending automatically.
     */
    static public void do_not_end_session() {
	
	// Session ends only manually
	Session.THIS_SESSION.setManualSesssionEnd(true);
    }

    /**
     *  Method to end the session as soon as it has no connections left.
     *  <pre>
     *  From Java, 
     *     oracle.aurora.net.SessionScavenger.end_session_upon_no_connections();
     *  </pre>
    */
    static public void end_session_upon_no_connections() {

	// Turn off manual session end
	Session.THIS_SESSION.setManualSesssionEnd(false);

	// Turn off the inactivity timeout
	Session.THIS_SESSION.setMaxInactivityInterval(-1);
	
	// End as soon as no connections remain
	Session.THIS_SESSION.setMaxNoConnectionsInterval(0);
    }


 //
 // ********************************
 //     
 // ALL BELOW take values in seconds
 //
 // ******************************
 //
 
 
 	/**
	* Method to (re)set the time, in seconds, that the session
	* may go without connections before it ends.
    	*
    	* Usage:
    	*
    	*  From Java, 
    	*     SessionScavenger.timeoutSession(nnn);
    	*
    	*/
    	static public void timeoutSession(int how_long) {
	
		// Turn off manual session end
    		Session.THIS_SESSION.setManualSesssionEnd(false);
    		
    		// Turn off any Inactivity Timeout
    		Session.THIS_SESSION.setMaxInactivityInterval(-1);
    		
		// End the session after how_long seconds without connections
   		Session.THIS_SESSION.setMaxNoConnectionsInterval(how_long);

    	}



	/**
	* Nice adjunct to above. Updates Max Timeout if greater.
        * Will NOT reset if passed a number less than current.
	*
	* Usage:
    	*
    	*  From Java, 
    	*     SessionScavenger.timeoutSessionMax(nnn);
    	* 
	*/
	
    	static public void timeoutSessionMax(int how_long) {
	
		// Turn off manual session end
    		Session.THIS_SESSION.setManualSesssionEnd(false);
    		
    		// Turn off any Inactivity Timeout
    		Session.THIS_SESSION.setMaxInactivityInterval(-1);

		// Get current session setting
		int current = Session.THIS_SESSION.getMaxNoConnectionsInterval();
		
		// Keep the larger of the two timeouts
   		Session.THIS_SESSION.setMaxNoConnectionsInterval(Math.max(how_long, current));

    	}

	
}
