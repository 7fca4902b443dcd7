package oracle.aurora.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

/**
 * A client connection to the host and port of a URL. Its streams are made once, so everything
 * read or written goes through the same buffered streams.
 */
public class SocketConnection
{
    private Socket socket;
    private InputStream in;
    private OutputStream out;

    /** Connects to the URL's host, at its port or else the default port of its protocol. */
    public SocketConnection(URL url) throws IOException {
	int port = url.getPort();
	if (port == -1)
	    port = getDefaultPort(url.getProtocol());
	if (port == -1)
	    throw new IOException("No specified or default port for: " + url);
	socket = new Socket(url.getHost(), port);
	in = new BufferedInputStream(socket.getInputStream());
	out = new BufferedOutputStream(socket.getOutputStream());
    }

    /** The well-known port of a protocol, -1 if unknown. */
    public static int getDefaultPort(String protocol) {
	if ("http".equalsIgnoreCase(protocol))
	    return 80;
	if ("https".equalsIgnoreCase(protocol))
	    return 443;
	return -1;
    }

    public InputStream getInputStream() {
	return in;
    }

    public OutputStream getOutputStream() {
	return out;
    }

    public void close() throws IOException {
	socket.close();
    }
}
