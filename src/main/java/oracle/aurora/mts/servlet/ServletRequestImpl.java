/*
 * Implements ServletRequest over parsed HTTP headers and the endpoint's input. The constructor
 * splits the URL's query string into a table of parameter lists. It also wraps the input in a
 * stream that gives at most Content-Length bytes, counted down in unread. getInputStream and
 * getReader share that stream, and finish drains what the servlet left so the connection's next
 * request starts at its own request line. Server name, port and client addresses come from the
 * Host header and the endpoint.
 */
package oracle.aurora.mts.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;

import oracle.aurora.mts.Service;
import oracle.aurora.mts.TcpEndpoint;
import oracle.aurora.util.http.HttpRequestHeaders;

/**
 * A servlet request read from an endpoint: its request line and headers, its parameters (the
 * query string) and its content, Content-Length bytes of the endpoint's input.
 */
public class ServletRequestImpl implements ServletRequest {

    /** The attribute that holds the path after a servlet's own, when a prefix named it. */
    public static final String EXTRA_PATH = "oracle.aurora.mts.servlet.extraPath";

    private final Service service;
    private final HttpRequestHeaders headers;
    private final TcpEndpoint endpoint;
    private final ServletInputStream content;
    /**
     * Bytes of the content not yet read; it is shared by content, finish and, through the stream,
     * getReader.
     */
    private int unread;
    private final Hashtable attributes = new Hashtable();
    private final Hashtable parameters = new Hashtable();
    private String characterEncoding;
    private BufferedReader reader;

    public ServletRequestImpl(Service service, HttpRequestHeaders headers, final InputStream in,
                              TcpEndpoint endpoint) throws UnsupportedEncodingException {
        this.service = service;
        this.headers = headers;
        this.endpoint = endpoint;
        // A negative content length is treated as no content.
        unread = Math.max(headers.getContentLength(), 0);
        content = new ServletInputStream() {
            // Only the single-byte read is overridden. InputStream's array reads call it byte by
            // byte, so the limit holds for them and for any reader built on the stream too.
            public int read() throws IOException {
                if (unread <= 0)
                    return -1;
                unread--;
                return in.read();
            }
        };
        String query = headers.url.getQuery();
        if (query != null) {
            // Each pair splits at its first '='. For example, "a=1&a=2&b" gives a → ["1","2"] and
            // b → [""], and a query of "" gives the name "" with value "". URLDecoder turns "+"
            // into a space and throws IllegalArgumentException out of the constructor on a
            // malformed escape such as "%zz".
            String[] pairs = query.split("&");
            for (int i = 0; i < pairs.length; i++) {
                int eq = pairs[i].indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pairs[i] : pairs[i].substring(0, eq), "8859_1");
                String value = eq < 0 ? "" : URLDecoder.decode(pairs[i].substring(eq + 1), "8859_1");
                Vector values = (Vector) parameters.get(name);
                if (values == null)
                    parameters.put(name, values = new Vector());
                values.addElement(value);
            }
        }
    }

    /** The request's path, without the query string. */
    public String getPath() {
        return headers.url.getPath();
    }

    /** Skips what the servlet left of the content, so the next request can be read. */
    public void finish() throws IOException {
        // Reads byte by byte until the count reaches zero or the input ends early.
        while (unread > 0 && content.read() >= 0)
            ;
    }

    public Object getAttribute(String name) { return attributes.get(name); }
    public Enumeration getAttributeNames() { return attributes.keys(); }
    public void setAttribute(String name, Object o) { attributes.put(name, o); }
    public void removeAttribute(String name) { attributes.remove(name); }

    public String getCharacterEncoding() {
        if (characterEncoding == null) {
            String type = getContentType();
            // Finds "charset=" case-insensitively and takes the rest; for example, "text/plain;
            // charset=UTF-8" gives "UTF-8". When there is no charset, the result stays null and is
            // looked for again on the next call.
            int at = type == null ? -1 : type.toLowerCase().indexOf("charset=");
            if (at >= 0)
                characterEncoding = type.substring(at + 8).trim();
        }
        return characterEncoding;
    }

    public int getContentLength() { return headers.getContentLength(); }
    public String getContentType() { return headers.getContentType(); }

    public ServletInputStream getInputStream() {
        if (reader != null)
            throw new IllegalStateException("getReader() was called");
        return content;
    }

    public BufferedReader getReader() throws UnsupportedEncodingException {
        if (reader == null) {
            String enc = getCharacterEncoding();
            // Without a charset the reader decodes as ISO-8859-1, and an unknown charset name
            // throws UnsupportedEncodingException. The reader is built once and reused afterwards.
            reader = new BufferedReader(new InputStreamReader(content, enc == null ? "8859_1" : enc));
        }
        return reader;
    }

    public String getParameter(String name) {
        Vector values = (Vector) parameters.get(name);
        // A repeated name gives its first value in query order.
        return values == null ? null : (String) values.elementAt(0);
    }

    public Enumeration getParameterNames() { return parameters.keys(); }

    public String[] getParameterValues(String name) {
        Vector values = (Vector) parameters.get(name);
        if (values == null)
            return null;
        String[] a = new String[values.size()];
        values.copyInto(a);
        return a;
    }

    public String getProtocol() { return headers.protocol; }
    public String getScheme() { return isSecure() ? "https" : "http"; }

    public String getServerName() {
        String host = headers.firstHeader("Host");
        if (host == null)
            return endpoint.getLocalHostAddress();
        int colon = host.lastIndexOf(':');
        // Strips a port from Host; for example, "host:8080" gives "host". For an IPv6 literal,
        // only a colon after ']' counts, so "[::1]:80" gives "[::1]" and "[::1]" stays whole. A
        // leading colon is not treated as a port separator.
        return colon > 0 && host.indexOf(']') < colon ? host.substring(0, colon) : host;
    }

    /**
     * The port is the endpoint's local port, even if the Host header names another.
     */
    public int getServerPort() { return endpoint.getLocalPort(); }
    public String getRemoteAddr() { return endpoint.getClientHostAddress(); }
    public String getRemoteHost() { return endpoint.getClientHostName(); }

    public Locale getLocale() {
        // Never fails for lack of an element, because getLocales adds the default locale when no
        // tag was usable.
        return (Locale) getLocales().nextElement();
    }

    public Enumeration getLocales() {
        Vector locales = new Vector();
        String accept = headers.firstHeader("Accept-Language");
        if (accept != null) {
            String[] tags = accept.split(",");
            for (int i = 0; i < tags.length; i++) {
                // Drops quality values but keeps header order, and skips "*". For example,
                // "fr-CH;q=0.9, en" gives fr-CH and then en, with no sorting by quality.
                String tag = tags[i].split(";")[0].trim();
                if (tag.length() > 0 && !tag.equals("*"))
                    locales.addElement(Locale.forLanguageTag(tag));
            }
        }
        if (locales.isEmpty())
            locales.addElement(Locale.getDefault());
        return locales.elements();
    }

    /**
     * The request counts as secure only when an attribute of this name has been set, and getScheme
     * follows this.
     */
    public boolean isSecure() { return getAttribute("javax.net.ssl.cipher_suite") != null; }

    public RequestDispatcher getRequestDispatcher(String path) {
        return service.getContextFor(path).getRequestDispatcher(path);
    }

    public String getRealPath(String path) { return service.getRealPath(path); }
}
