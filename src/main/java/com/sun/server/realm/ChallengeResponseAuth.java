package com.sun.server.realm;

/**
 * This interface is implemented by a <code>Realm</code>
 * that is able to authenticate clients using a challenge/response
 * mechanism chosen by the <code>Realm</code> itself.
 *
 */
public interface ChallengeResponseAuth
{
  /**
   * Get the challenge string to be presented to the client.
   *
   * This method encapsulates a challenge/response authentication protocol.
   * Typically, the <i>getChallenge</i> method will be called to obtain
   * a random challenge string. Then <i>authenticate</i> will be called
   * to verify that the client was able to respond to the challenge.
   * <p>
   * Different realms can use different challenge/response protocols.
   * Server code can discover what protocol is in use by calling
   * <i>getChallengeType</i>.
   *
   * @return a random string which the client must respond to.
   */
  public String getChallenge() throws com.sun.server.realm.NoAuthenticationException;

  /**
   * Get the name of the challenge/response protocol in use by this <code>Realm</code>.
   * This name should be short, and should be unique.
   *
   * @return a string describing the protocol.
   */
  public String getChallengeType();

  /**
   * Authenticate the combination of name and response with this
   * <code>Realm</code>. If the specified user does not exist in the <code>Realm</code>,
   * NoSuchUserException is thrown.
   *
   * This method encapsulates a challenge/response authentication protocol.
   * Typically, the <i>getChallenge</i> method will be called to obtain
   * a random challenge string. Then <i>authenticate</i> will be called
   * to verify that the client was able to respond to the challenge.
   *
   */
  public boolean authenticate(String responseName, String credentials)
    throws com.sun.server.realm.BadRealmException, com.sun.server.realm.NoSuchUserException;
}
