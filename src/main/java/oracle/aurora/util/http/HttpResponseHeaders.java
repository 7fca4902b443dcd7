/*
 * Parses and writes HTTP response heads and turns cookies into response headers. The stream
 * constructor splits the status line at its first two spaces into protocol, numeric code and
 * status text, then lets readHeaders take the remaining header lines; write sends the same status
 * line, the headers and a closing blank line. addCookie serializes a Cookie into Set-Cookie or
 * Set-Cookie2 and adds no-cache directives, and getContentInputStream caps the body at
 * Content-Length when one is set.
 */
package oracle.aurora.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Enumeration;

import javax.servlet.http.Cookie;

import oracle.aurora.util.FixedLengthInputStream;
import oracle.aurora.util.SocketConnection;

public class HttpResponseHeaders extends HttpHeaders {
    public int code;
    public String status;

    public HttpResponseHeaders() {
	protocol = "HTTP/1.0";
	code = 0;
	status = null;
    }

    public HttpResponseHeaders(InputStream in) throws IOException {
	byte buff[] = new byte[buffSize];

	String line = readLine(in, buff);
	int idx = 0;
	protocol = line.substring(0,	idx = line.indexOf(" ")).trim();
	// A status line with no second space makes substring throw, and a non-numeric code makes
	// parseInt throw NumberFormatException.
	code = Integer.parseInt(line.substring(idx+1,	idx = line.indexOf(" ", idx+1)));
	status = line.substring(idx+1).trim();
	readHeaders(in, buff);
    }

    public HttpResponseHeaders(SocketConnection con) throws IOException {
	this(con.getInputStream());
    }

    // Adds a Set-Cookie header (and for version 1 cookies also a Set-Cookie2 header)
    // and marks the cookie headers as not cacheable
    public void addCookie(Cookie cookie) {
	StringBuffer buf = new StringBuffer();

	buf.append(cookie.getName());
	buf.append("=");
	// For a version 1 cookie a, value "x y", max age 60, this builds Set-Cookie2 a="x
	// y";Version=1;Max-Age=60, and the recursive call then adds Set-Cookie a=x y;Expires=...
	// unquoted.
	int version = cookie.getVersion();
	maybeAppendQuote(version, buf, null, cookie.getValue());
	if (version == 1) {
	    buf.append(";Version=1");
	    maybeAppendQuote(version, buf, "Comment", cookie.getComment());
	}
	maybeAppendQuote(version, buf, "Domain", cookie.getDomain());
	int maxAge = cookie.getMaxAge();
	// A negative max age gives version 1 cookies Discard and leaves version 0 cookies with no
	// expiry at all.
	if (maxAge >= 0) {
	    if (version == 0) {
		// version 0 cookies carry an expiry date instead of a max age
		buf.append(";Expires=");
		(new OldCookieExpiry(maxAge)).append(buf);
	    } else {
		buf.append(";Max-Age=");
		buf.append(maxAge);
	    }
	} else {
	    if (version == 1) {
		buf.append(";Discard");
	    }
	}
	maybeAppendQuote(version, buf, "Path", cookie.getPath());
	if (cookie.getSecure()) {
	    buf.append(";Secure");
	}

	if (version == 1) {
	    Cookie c = (Cookie) cookie.clone();
	    appendHeader("Set-Cookie2", buf.toString());
	    // also send the cookie as version 0 for clients that only understand Set-Cookie
	    c.setVersion(0);
	    // The recursive call runs the Cache-Control step too, so for version 1 it runs twice; the
	    // second pass finds set-cookie already listed and stops.
	    addCookie(c);
	} else {
	    appendHeader("Set-Cookie", buf.toString());
	}

	// keep caches from storing the cookie headers, unless that is already requested
	CacheControlHeader hdr = new CacheControlHeader(firstHeader("Cache-Control"));
	// Scans the no-cache values; only when set-cookie is absent are both names added and a past
	// Expires set if none exists.
	Enumeration stringDirective = hdr.getStringDirective("no-cache");
	for (;;) {
	    if (!stringDirective.hasMoreElements()) {
		hdr.addStringDirective("no-cache", "set-cookie");
		hdr.addStringDirective("no-cache", "set-cookie2");
		setHeader("Cache-Control", hdr.toString());
		if (firstHeader("Expires") == null) {
		    appendHeader("Expires",	"Thu, 01 Dec 1994 16:00:00 GMT");
		}
		break;
	    }

	    if (((String) stringDirective.nextElement()).equals("set-cookie")) {
		break;
	    }

	    continue;
	}
    }

    public InputStream getContentInputStream(SocketConnection con) {
	int cLen = getContentLength();
	// -1 means no Content-Length, so the caller reads the raw socket stream with no limit.
	return cLen != -1 ? new FixedLengthInputStream(con.getInputStream(), cLen) : con.getInputStream();
    }

    public Reader getContentReader(SocketConnection con) {
	// The reader decodes with the platform default charset.
	return new InputStreamReader(getContentInputStream(con));
    }


    public Cookie[] getCookies() {
	return getCookies("Set-Cookie");
    }


    // characters that may not appear in a token
    private static final String tspecials = "()<>@,;:\\\"/[]?={} \t";

    /**
     * Rejects control characters, DEL and above, and every tspecials character; an empty string
     * counts as a token.
     */
    private boolean isToken(String value) {
	int len = value.length();
	for (int i = 0; i < len; i++) {
	    char c = value.charAt(i);
	    if (c < 040 || c >= 0177 || tspecials.indexOf(c) != -1) return false;
	}
	return true;
    }


    private void maybeAppendQuote(int version, StringBuffer buf, String key, String value) {
	if (value == null) return;
	if (key != null) {
	    buf.append(";" + key + "=");
	}
	// only non-zero versions quote values that are not tokens
	if (version != 0 && !isToken(value)) {
	    buf.append('"');
	    buf.append(value);
	    buf.append('"');
	} else {
	    buf.append(value);
	}
    }

    public void write(OutputStream out) throws IOException {
	out.write((protocol + " " + code + " " + status + "\r\n").getBytes());
	writeHeaders(out);
	out.write("\r\n".getBytes());
    }


    static class OldCookieExpiry extends HttpDate {
	private static final String[] days3 = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
	private static final String[] months3 = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
	OldCookieExpiry(long maxAge) {
	    super();
	    // Max age is in seconds, hence the scaling by 1000 before adding it to the current time.
	    setTime(getCurrentTime() + maxAge*1000);
	}
	// emits "Thu, 01-Jan-1970 00:00:00 GMT" format
	void append(StringBuffer buf) {
	    buf.append(days3[wday]);
	    buf.append(", ");
	    append2Digit(buf, mday);
	    buf.append('-');
	    buf.append(months3[mon]);
	    buf.append('-');
	    // The year field is an offset from 1900, so 99 prints as 1999.
	    buf.append(1900+year);
	    buf.append(' ');
	    append2Digit(buf, hour);
	    buf.append(':');
	    append2Digit(buf, min);
	    buf.append(':');
	    append2Digit(buf, sec);
	    buf.append(" GMT");
	}

	// pads single digit numbers with a leading zero
	private void append2Digit(StringBuffer buf, int n) {
	    // For example 7 becomes "07" while 12 stays "12".
	    if (n < 10) buf.append("0");
	    buf.append(n);
	}
    }

}
