/*
 * Checks a user's password through the inherited impl and username. The challenge form first turns
 * the challenge and response into a password with getPassword, and it reports
 * NoAuthenticationException as false.
 */
package oracle.aurora.rdbms;

import com.sun.server.realm.BadRealmException;
import com.sun.server.realm.NoAuthenticationException;
import com.sun.server.realm.NoSuchUserException;

public class O3Authenticate extends O3LoginProtocol {
  public O3Authenticate(String name) throws NoSuchUserException {
    super(name);
  }

  public O3Authenticate(DbmsUser user) throws NoSuchUserException {
    super(user);
  }

  public boolean authenticate(String password)
    throws NoSuchUserException, NoAuthenticationException {
    return impl.authenticate(username, password);
  }

  public boolean authenticate(byte[] challenge, byte[] response)
    throws BadRealmException, NoSuchUserException {
    try {
      return authenticate(getPassword(challenge, response));
    } catch (NoAuthenticationException e) {
      return false;
    }
  }
}
