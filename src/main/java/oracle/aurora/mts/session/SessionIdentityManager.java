package oracle.aurora.mts.session;

import com.sun.server.realm.User;

/**
 * System must provide an object that satisfies this interface to
 * allow systems standard security features and identity callbacks to 
 * operate in its presence.  It accepts an object that implements the
 * DynamicIdentityBlock interface and invokes its user block, after
 * having somehow switched the session identity in a manner consistent
 * with the underlying operating system.
 *
 * The session identity manager is a singleton.  It is expected that
 * the system will pass it to Session.setIdentityManager method
 * during initialization of a session.  Initialization has occured
 * when Session.THIS_SESSION has been retrieved.  That call in turn
 * performs the initialization of the session.
 */
public interface SessionIdentityManager {

	/**
	 * the mechanism to somehow enforce that the aBlock callback occurs with
	 * the session having as identity the identity given as the second
	 * argument.  It is presumed to restore the previous session identity
	 * when it returns.  The value returned by the callback block is
	 * returned by the evaluateForUser method, and exceptions thrown
	 * by the callback block are rethrown.
	 */
	Object evaluateForUser(DynamicIdentityBlock aBlock, User identity) throws Exception;

	/**
	 * Reauthorizes the session as the given user.
	 */
	void reauthorize(User user);
}
