package oracle.aurora.rdbms;

import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.ChallengeResponseAuth;
import com.sun.server.realm.NoAuthenticationException;
import com.sun.server.realm.NoSuchUserException;
import com.sun.server.realm.PassphraseAuth;

import oracle.aurora.net.SessionID;
import oracle.security.o3logon.O3LoginProtocolHelper;

/////////// Oracle O3 Login authentication protocol.
// this class provides an implementation of the server's side of the
// Oracle O3 login challenge-response authentication protocol.  In
// support of this protocol, it also provides an implementation of
// the PassphraseAuth interface.

public abstract class O3LoginProtocol
    implements ChallengeResponseAuth, PassphraseAuth
{
    /**
     * The challenge type name the realm receives from getChallengeType for this protocol.
     */
    public static final String CHALLENGE_TYPE = "Oracle O3 Login";


    public final String username;
    final    O3LoginProtocolHelper impl;

    /**
     * Shared by every instance and subclass, since it is static; O3SessionReauth uses it to delay
     * each passphrase attempt.
     */
    static int failures = 0;


    public O3LoginProtocol (String username)
           throws NoSuchUserException
    {
        // normalize the username
        // -- start with what was passed in as an argument
        // -- if not in quotes, UPPERCASE the argument
        // -- otherwise strip the quotes

        int firstQuote = username.indexOf ('"');
        // Unquoted names are uppercased, e.g. scott becomes SCOTT; quoted names keep their case,
        // e.g. "Scott" becomes Scott, and text outside the outer quotes is dropped.
        if (firstQuote < 0)
	    this.username = username.toUpperCase ();
	else
	  {
            int lastQuote = username.lastIndexOf ('"');
            // A lone quote gives lastQuote equal to firstQuote and is rejected; two adjacent
            // quotes pass and yield an empty name.
            if (lastQuote <= firstQuote)
	        throw new NoSuchUserException (new StringBuffer ("No matching end quote: ")
					       .append (username).toString ());
	    else
                this.username = username.substring (firstQuote + 1, lastQuote);
	  }

	// look up the encrypted password

	byte[] epw =
	    DbmsJava._native_getEncryptedPassword (this.username);

	// A name without a stored password counts as an unknown user, so no instance exists without a
	// helper.
	if (epw == null)
	    throw new NoSuchUserException (this.username);

	// helper for the protocol computations based on the encrypted password

	impl = new O3LoginProtocolHelper (epw);
    }


    public O3LoginProtocol (DbmsUser user)
           throws NoSuchUserException
    {
	this (user.getName ());
    }


    //// public protocol
    // the following methods must be implemented in subclasses;
    // they define how the login protocol steps are carried out.

    abstract public boolean authenticate
	(String passphrase)
        throws NoSuchUserException, NoAuthenticationException;


    ///// The ChallengeResponseAuth implementation
    // the String variants are wrappers above the byte[] primitives.

    public boolean authenticate (String challenge, String response)
        throws BadRealmException, NoSuchUserException
    {
	// getBytes uses the platform default charset, the same one getChallenge uses to build the
	// String.
	return authenticate (challenge.getBytes (),
			     response.getBytes ());
    }

    public abstract boolean authenticate (byte[] challenge, byte[] response)
        throws BadRealmException, NoSuchUserException;

    // produce a challenge suitable for sending to the client,
    // derived from the current session id

    public String getChallenge ()
	throws NoAuthenticationException
    {
	return new String (getChallengeBytes ());
    }

    public byte[] getChallengeBytes ()
	throws NoAuthenticationException
    {
	// The challenge is derived from the current session id, so it only matches responses within
	// this session.
	return impl.getChallenge (SessionID.THIS_SESSION.toByteArray ());
    }

    public String getChallengeType ()
    {
	return CHALLENGE_TYPE;
    }


    //// private utilities
    // -- recovers the password from the client's response

    String getPassword (byte[] challenge, byte[] response)
    {
	// The password is recovered from the response by the helper built from this user's encrypted
	// password.
	return impl.getPassword (response);
    }
}
