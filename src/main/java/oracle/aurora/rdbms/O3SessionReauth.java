package oracle.aurora.rdbms;

import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.NoAuthenticationException;
import com.sun.server.realm.NoSuchUserException;

/////////// Reauthentication -- switching users within a session.

public class O3SessionReauth extends O3LoginProtocol
{
    public O3SessionReauth (String username)
	throws NoSuchUserException
    {
	super (username);
    }

    public O3SessionReauth (DbmsUser user)
        throws NoSuchUserException
    {
	super (user);
    }


    public boolean authenticate (String passphrase)
        throws NoSuchUserException, NoAuthenticationException
    {
	// delay proportionally to the recorded failure count

	try
	  {
	    // Waits one second per recorded failure, e.g. 3 failures wait 3000 ms; an interrupt ends
	    // the wait and the attempt proceeds.
	    Thread.sleep (failures * 1000);
	  }
	catch (java.lang.InterruptedException _ignore)
	  {
	  }

	// ask the native OJVM functionality to reauthenticate the user;
	// SYS gets the extra flag

	boolean success =
	  DbmsJava.reauth (username, passphrase, (username.equals ("SYS") ? 32 : 0))
	    == 0;

	// A failure adds a second to the next attempt's wait; a success clears the count.
	failures = success ? 0 : failures + 1;

	// Only a zero result from DbmsJava.reauth counts as success; the SYS test uses the normalized
	// name, so both sys and "SYS" match.
	return success;
    }


    //// ChallengeResponse implementation uses the passphrase
    // implementation on the password recovered from the response.

    public boolean authenticate (byte[] challenge, byte[] response)
	throws BadRealmException, NoSuchUserException
    {
	try
	  {
	    return authenticate (getPassword (challenge, response));
	  }
	catch (NoAuthenticationException _ignore)
	  {
	    // A NoAuthenticationException on the passphrase path is reported as a failed match rather
	    // than thrown.
	    return false;
	  }
    }
}
