package oracle.aurora.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.servlet.http.Cookie;

import oracle.aurora.util.OrderedCollection;
import oracle.aurora.util.SocketConnection;

/**
 * Holds a request line and its headers, either parsed from a stream or built from a URL on top of
 * the shared defaults.
 */
public class HttpRequestHeaders extends HttpHeaders {
    public URL url;
    public String method;

    public static OrderedCollection defaults = new OrderedCollection(5);

    static {
	defaults.append(new HttpPair("Connection",			"Keep-Alive"));
	defaults.append(new HttpPair("User-Agent",			"Aurora/0"));
	defaults.append(new HttpPair("Accept",				"text/html, image/gif, image/jpeg, image/pjpeg, image/png, *"));
	defaults.append(new HttpPair("Accept-Language",		"en"));
	defaults.append(new HttpPair("Accept-Charset",		"iso-8859-1,*,utf-8"));
    }

    public HttpRequestHeaders(InputStream in, URL base) throws IOException {
	byte buff[] = new byte[buffSize];

	String line = null;
	do { line = readLine(in, buff); } while (line == null);

	int idx = 0;
	// For "GET /a?b=1 HTTP/1.1" this gives method "GET", a URL resolved against base, and protocol
	// "HTTP/1.1". A line with fewer than two spaces makes substring throw.
	method = line.substring(0,	idx = line.indexOf(" ")).trim();
	url = new URL(base, line.substring(idx+1,	idx = line.indexOf(" ", idx+1)).trim());
	protocol = line.substring(idx+1).trim();
	readHeaders(in, buff);
    }

    public HttpRequestHeaders(URL url) {
	this(url, null);
    }

    public HttpRequestHeaders(URL url, String method) {
	super(new OrderedCollection(defaults));
	protocol = "HTTP/1.0";
	this.url = url;
	this.method = method != null ? method.toUpperCase() : "GET";

	// the Host header always carries the port, falling back to the protocol's default
	int port = url.getPort();
	if (port == -1) {
	    port = SocketConnection.getDefaultPort(url.getProtocol());
	    if (port == -1)
		throw new RuntimeException("No specified or default port for: " + url);
	}

	headers.append(new HttpPair("Host", url.getHost() + ":" + port));
    }

    public Cookie[] getCookies() {
	return getCookies("Cookie");
    }

    public void setFormContent(int contentLength) {
	setContentType("application/x-www-form-urlencoded");
	// A length of -1 leaves Content-Length unset.
	if (contentLength != -1)
	    setContentLength(contentLength);
    }

    public void write(OutputStream out) throws IOException {
	// getFile sends only path and query, so a URL with path /a and query b=1 goes out as "GET
	// /a?b=1 HTTP/1.0", and one without a path as "GET / HTTP/1.0". The host travels only in the
	// Host header.
	String file = url.getFile();
	if (!file.startsWith("/"))
	    file = "/" + file;
	out.write((method + " " + file + " " + protocol + "\r\n").getBytes());
	writeHeaders(out);
	out.write("\r\n".getBytes());
	out.flush();
    }

    public void write(SocketConnection con) throws IOException {
	write(con.getOutputStream());
    }

}
