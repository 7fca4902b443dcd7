package oracle.aurora.mts;

import java.io.IOException;

import oracle.aurora.net.CannotLink;
import oracle.aurora.net.VirtualCircuit;

/**
* Implemented by objects that route VirtualCircuit objects
* within a session.
*/

public interface SessionConnectionRouter {	
	/**
	 * Routes the circuit within the session. It reports failure as an IOException or CannotLink.
	 */
	public void sessionRoute( VirtualCircuit connection )
        throws IOException, CannotLink;
}
