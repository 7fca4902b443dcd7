/*
 * Tests the HTTP header classes, both over a socket and alone. HttpRequestHeaders builds, writes
 * and parses a request line with its headers and cookies. HttpResponseHeaders does the same for a
 * status line, turns cookies into Set-Cookie and Set-Cookie2 headers and bounds a body by
 * Content-Length. The first test runs a real exchange over a loopback ServerSocket, with the test
 * thread acting as both client and server. The other tests parse from strings and write to byte
 * arrays.
 */
package oracle.aurora.util.http;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.servlet.http.Cookie;

import oracle.aurora.util.SocketConnection;
import org.junit.jupiter.api.Test;

class HttpHeadersTest {

    private static InputStream in(String s) {
        return new ByteArrayInputStream(s.getBytes());
    }

    @Test
    void requestAndResponseOverAConnection() throws Exception {
        // Port 0 picks a free port; a backlog of 1 is enough for the single client connection.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            URL url = new URL("http://127.0.0.1:" + ss.getLocalPort() + "/a?b=1");
            HttpRequestHeaders req = new HttpRequestHeaders(url);
            req.appendHeader("Cookie", "$Version=1; sid=abc; $Path=/a; $Domain=.example.com, lang=en");
            // The client connects before accept; the pending connection waits in the backlog.
            SocketConnection con = new SocketConnection(url);
            try (Socket s = ss.accept()) {
                // The request is written before the server side reads it. It waits in the socket
                // buffer, so one thread can play both parts.
                req.write(con);

                // the server's side: parse the request, answer with a cookie and a body
                HttpRequestHeaders got = new HttpRequestHeaders(s.getInputStream(), new URL("http://127.0.0.1/"));
                assertEquals("GET", got.method);
                assertEquals("/a?b=1", got.url.getFile());
                // The request is written as HTTP/1.0 with a Keep-Alive connection header, which is
                // what getKeepAlive reports.
                assertEquals("HTTP/1.0", got.protocol);
                assertEquals("127.0.0.1:" + ss.getLocalPort(), got.firstHeader("host"));
                assertTrue(got.getKeepAlive());
                // $Version applies to the cookies after it, $Path and $Domain attach to the cookie
                // before them, sid, and the comma starts the next cookie, lang.
                Cookie[] cookies = got.getCookies();
                assertEquals(2, cookies.length);
                assertEquals("sid", cookies[0].getName());
                assertEquals("abc", cookies[0].getValue());
                assertEquals(1, cookies[0].getVersion());
                assertEquals("/a", cookies[0].getPath());
                assertEquals(".example.com", cookies[0].getDomain());
                assertEquals("lang", cookies[1].getName());

                HttpResponseHeaders resp = new HttpResponseHeaders();
                resp.code = 200;
                resp.status = "OK";
                Cookie c = new Cookie("sid", "xyz");
                c.setVersion(1);
                c.setMaxAge(60);
                c.setPath("/a");
                resp.addCookie(c);
                resp.setContentType("text/plain");
                resp.setContentLength(5);
                OutputStream out = s.getOutputStream();
                resp.write(out);
                // "NEXT" follows the 5-byte body, to show that reading the body stops at
                // Content-Length.
                out.write("helloNEXT".getBytes());
                out.flush();

                // the client's side: the headers, then exactly Content-Length bytes of body
                HttpResponseHeaders r = new HttpResponseHeaders(con);
                assertEquals(200, r.code);
                assertEquals("OK", r.status);
                // A version 1 cookie gives a Set-Cookie2 header with a quoted path, and also a
                // Set-Cookie header that carries an Expires date.
                assertEquals("sid=xyz;Version=1;Max-Age=60;Path=\"/a\"", r.firstHeader("Set-Cookie2"));
                assertTrue(r.firstHeader("Set-Cookie").startsWith("sid=xyz;Expires="));
                // Adding a cookie also adds a Cache-Control header naming both cookie headers, and
                // an Expires header with a date in the past.
                assertEquals("no-cache=\"set-cookie,set-cookie2\"", r.firstHeader("Cache-Control"));
                assertEquals("Thu, 01 Dec 1994 16:00:00 GMT", r.firstHeader("Expires"));
                assertEquals("text/plain", r.getContentType());
                assertEquals("hello", new String(r.getContentInputStream(con).readAllBytes()));
                // The next byte after the body is still on the connection, unread.
                assertEquals('N', con.getInputStream().read());
            } finally {
                con.close();
            }
        }
    }

    @Test
    void parsingRules() throws Exception {
        // a header line longer than the read buffer; a relative target resolved against the base
        String longValue = "x".repeat(3000);
        // The leading blank line is skipped. The request target between the two spaces is empty,
        // so the URL is the base unchanged. The 3000-character header value still comes back
        // whole.
        HttpRequestHeaders req = new HttpRequestHeaders(
            in("\r\nPOST  HTTP/1.1\r\nX-Long: " + longValue + "\r\nContent-Length: 12\r\n\r\n"),
            new URL("http://h:8080/dir/page"));
        assertEquals("POST", req.method);
        assertEquals("http://h:8080/dir/page", req.url.toString());
        assertEquals(longValue, req.firstHeader("X-Long"));
        assertEquals(12, req.getContentLength());
        // Without a Content-Length header the length is -1.
        assertEquals(-1, new HttpResponseHeaders().getContentLength());

        // a header line without ':' and a stream ending before the blank line are refused
        IOException e = assertThrows(IOException.class,
            () -> new HttpResponseHeaders(in("HTTP/1.0 200 OK\r\nbroken\r\n\r\n")));
        assertEquals("Malformed header line", e.getMessage());
        e = assertThrows(IOException.class,
            () -> new HttpResponseHeaders(in("HTTP/1.0 404 Not Found\r\nA: b\r\n")));
        assertEquals("Unexpected EOF", e.getMessage());

        // response cookies: attributes are not taken for cookies; every Set-Cookie line counts
        HttpResponseHeaders resp = new HttpResponseHeaders(
            in("HTTP/1.1 302 Moved Temporarily\r\nSet-Cookie: a=1;Path=/;Max-Age=5\r\nset-cookie: b=2\r\n\r\n"));
        assertEquals(302, resp.code);
        assertEquals("Moved Temporarily", resp.status);
        Cookie[] cookies = resp.getCookies();
        assertEquals(2, cookies.length);
        assertEquals("a", cookies[0].getName());
        assertEquals("b", cookies[1].getName());
        // With no Cookie header, getCookies gives null, not an empty array.
        assertNull(new HttpRequestHeaders(new URL("http://h/")).getCookies());

        // request cookies: a value keeps its '=' signs; quoted values of version 1 lose their quotes
        HttpRequestHeaders creq = new HttpRequestHeaders(new URL("http://h/"));
        // Each cookie is split at its first '=', so "ab==" and "x=y" survive whole.
        creq.appendHeader("Cookie", "$Version=\"1\"; sid=ab==; $Path=\"/a\"; k=x=y, lang=en");
        cookies = creq.getCookies();
        assertEquals(3, cookies.length);
        assertEquals("ab==", cookies[0].getValue());
        assertEquals("/a", cookies[0].getPath());
        assertEquals(1, cookies[0].getVersion());
        assertEquals("x=y", cookies[1].getValue());
        assertEquals("lang", cookies[2].getName());
    }

    @Test
    void buildingRules() throws Exception {
        // the Host header takes the protocol's default port; a protocol without one is refused
        HttpRequestHeaders req = new HttpRequestHeaders(new URL("http://example.com/x"), "post");
        // setFormContent adds the form Content-Type and a Content-Length of 3.
        req.setFormContent(3);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        req.write(out);
        String text = out.toString();
        assertTrue(text.startsWith("POST /x HTTP/1.0\r\nConnection: Keep-Alive\r\n"), text);
        assertTrue(text.endsWith("Host: example.com:80\r\n"
            + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: 3\r\n\r\n"), text);
        assertThrows(RuntimeException.class, () -> new HttpRequestHeaders(new URL("ftp://example.com/x")));
        out.reset();
        // An empty path is written as "/".
        new HttpRequestHeaders(new URL("http://example.com")).write(out);
        assertTrue(out.toString().startsWith("GET / HTTP/1.0\r\n"), out.toString());

        // a version 0 cookie: Set-Cookie only, expiry as a date; a second cookie keeps the
        // directives of an earlier Cache-Control and does not repeat its own
        HttpResponseHeaders resp = new HttpResponseHeaders();
        resp.setHeader("Cache-Control", "max-age=10");
        Cookie c = new Cookie("a", "1");
        c.setMaxAge(3600);
        c.setSecure(true);
        resp.addCookie(c);
        resp.addCookie(new Cookie("b", "2"));
        // A version 0 cookie gives no Set-Cookie2 header.
        assertNull(resp.getPairs("Set-Cookie2"));
        HttpPair[] set = resp.getPairs("Set-Cookie");
        assertEquals(2, set.length);
        assertEquals("b=2", set[1].value);
        String v = set[0].value;
        assertTrue(v.startsWith("a=1;Expires=") && v.endsWith(";Secure"), v);
        // 12 skips "a=1;Expires=" (4 plus 8 characters) and 7 drops ";Secure", leaving just the
        // date.
        LocalDateTime expires = LocalDateTime.parse(v.substring(12, v.length() - 7),
            DateTimeFormatter.ofPattern("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US));
        // Max-Age 3600 means an expiry about one hour after now in UTC; a gap of under 60 seconds
        // is accepted.
        long drift = Duration.between(LocalDateTime.now(ZoneOffset.UTC).plusHours(1), expires).abs().getSeconds();
        assertTrue(drift < 60, "Expires " + expires);
        // After two cookies there is still one Cache-Control header: it keeps max-age=10 and gains
        // a no-cache directive with two values.
        assertEquals(1, resp.getPairs("Cache-Control").length);
        CacheControlHeader cc = new CacheControlHeader(resp.firstHeader("Cache-Control"));
        assertEquals(10, cc.getIntDirective("max-age"));
        assertEquals(2, java.util.Collections.list(cc.getStringDirective("no-cache")).size());
        assertFalse(cc.getStringDirective("private").hasMoreElements());
        assertFalse(cc.isDirectiveSet("private"));
        // The Expires header is also added only once for the two cookies.
        assertEquals(1, resp.getPairs("Expires").length);
    }
}
