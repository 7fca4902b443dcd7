/*
 * Wraps a connected Socket, passing stream, address, port and timeout calls straight to it, and
 * caches the host name and address strings on first request. close sets the closed flag and then
 * closes the socket.
 */
package oracle.aurora.mts;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * TcpEndpoint represents a Tcp Socket.
 * It is a thin wrapper of a Socket.
 */

public class TcpEndpoint {

    /**
     * Changed only by close, so a socket closed some other way still reports open through
     * isClosed.
     */
    boolean closed = false;
    Socket socket;
    String localHostName, localHostAddress, clientHostName, clientHostAddress;

    private TcpEndpoint() {}

    /**
     * Create a TCP endpoint which wraps the provided socket.
     */
    protected TcpEndpoint (Socket socket) {
	this.socket = socket;
    }

    public void close () throws IOException {
	// The flag is set before closing, so the endpoint reads as closed even if socket.close throws.
	closed = true;
	socket.close();
    }

    public String getClientHostAddress () {
	if (clientHostAddress == null)
	    clientHostAddress = getInetAddress ().getHostAddress ();
	return clientHostAddress;
    }


    public String getClientHostName () {
	// getHostName may do a reverse name lookup, so caching the result saves repeating it on later
	// calls.
	if (clientHostName == null)
	    clientHostName = getInetAddress ().getHostName ();
	return clientHostName;
    }

    public InetAddress getInetAddress () {
	return socket.getInetAddress();
    }

    public InputStream getInputStream () throws IOException {
	return socket.getInputStream ();
    }

    public InetAddress getLocalAddress () {
	return socket.getLocalAddress ();
    }

    public String getLocalHostAddress () {
	if (localHostAddress == null)
	    localHostAddress = getLocalAddress ().getHostAddress ();
	return localHostAddress;
    }

    public String getLocalHostName () {
	if (localHostName == null)
	    localHostName = getLocalAddress ().getHostName ();
	return localHostName;
    }
    /**
        Wrapper for Socket.getLocalPort()

        @see java.net.Socket#getLocalPort
     */
    public int getLocalPort(){
        return socket.getLocalPort ();
    }

    public OutputStream getOutputStream () throws IOException {
	return socket.getOutputStream ();
    }

    /**
     * The remote peer's port, unlike getLocalPort.
     */
    public int getPort () {
	return socket.getPort ();
    }

    public boolean isClosed () {
	return closed;
    }

    /**
     * The value is in milliseconds, as for Socket.setSoTimeout; zero means reads wait without
     * limit.
     */
    public void setSoTimeout (int timeout) throws SocketException {
	socket.setSoTimeout (timeout);
    }
}
