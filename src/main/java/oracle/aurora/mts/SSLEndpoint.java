package oracle.aurora.mts;

import java.net.Socket;
import java.util.Dictionary;
import java.util.Enumeration;

import javax.net.ssl.SSLSocket;

/**
 * Gives access to the SSL cipher suite, peer certificates and SSLSession
 * of the connection through a set of attributes.
 *
 * The following keys can be used to retrieve attributes specific to SSL:
 *
 * <ul> javax.net.ssl.cipher_suite -- the cipher suite being used
 *      javax.net.ssl.peer_certificates - the peer certificate chain
 *      javax.net.ssl.session -- an SSLSession specifying SSL Session specific
 *          parameters 
 * </ul>
 * 
*/

public class SSLEndpoint extends TcpEndpoint
{

	public static final String keyCipher="javax.net.ssl.cipher_suite";
	public static final String keyPeerCertificates="javax.net.ssl.peer_certificates";
	public static final String keySession="javax.net.ssl.session";

	/**
	 * Read-only view over the socket's current session. Only get answers, matching the three keys
	 * while ignoring case; any other key gives null. size reports those three keys.
	 */
	private final static class SSLAttributes extends Dictionary {

		private SSLSocket        socket;
	    	private final SSLEndpoint	       endpoint;

		SSLAttributes(SSLEndpoint ep, Socket s) {
			endpoint = ep;
			// The socket must be an SSLSocket. Service.createEndpoint builds an SSLEndpoint only
			// for an SSLSocket.
			socket = (SSLSocket)s;
		}

		public Enumeration	elements() {
			return null;
		}

		public Object		get(Object key) {
			String	k;

			// A key that is not a String throws ClassCastException.
			k = (String)key;

			if ( k.equalsIgnoreCase(keyCipher) )
			{
				return socket.getSession().getCipherSuite();
			}
			else if ( k.equalsIgnoreCase(keyPeerCertificates) )
			{
				try {
					// Returns null when the peer chain cannot be obtained, for example when the
					// peer was not authenticated.
					return socket.getSession().getPeerCertificateChain();
				}
				catch (Exception e)
				{
					return null;
				}
			}
			else if ( k.equalsIgnoreCase(keySession) )
			{
				return socket.getSession();
			}
			else
				return null;
		}

		public boolean		isEmpty() {
			return false;
		}

		public Enumeration	keys() {
			return null;
		}

		public Object		put(Object key, Object value) {
			return null;
		}

		public Object		remove(Object key) {
			return null;
		}

		public int		size() {
			return 3;
		}
	}
    
	protected SSLEndpoint(Socket s) {
		super(s);
	}


	protected SSLEndpoint(SSLSocket s) {
		super(s);
	}

	public Dictionary	sslAttributes() {
		return new SSLAttributes(this, socket);
	}

}
