/*
 * Base for a set of HTTP headers, kept as HttpPair entries in arrival or insertion order so
 * repeated names stay separate and in sequence. Lookups scan the list and match names ignoring
 * case, and the typed accessors go through firstHeader and setHeader. readHeaders parses
 * CRLF-ended lines up to the blank line, and writeHeaders emits each pair, leaving the closing
 * blank line to the caller.
 */
package oracle.aurora.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.Cookie;

import oracle.aurora.util.Cursor;
import oracle.aurora.util.OrderedCollection;

public abstract class HttpHeaders {
  public static int buffSize = 1024;
  public static float buffGrowth = 1.7f;
  public OrderedCollection headers;
  public String protocol;
  protected final static String lineTerm = "\r\n";

  public HttpHeaders() {
    headers = new OrderedCollection();
  }

  public HttpHeaders(OrderedCollection headers) {
    this.headers = headers;
  }

  public void appendHeader(String key, String value) {
    headers.append(new HttpPair(key, value));
  }

  public final String firstHeader(String key) {
    HttpPair pair = this.firstPair(key);

    return pair == null ? null : pair.value;
  }

  public HttpPair firstPair(String key) {
    Cursor c = headers.enumerate();
    HttpPair pair;

    while (c.next()) {
      pair = (HttpPair) c.get();

      if (pair.key.equalsIgnoreCase(key)) {
        return pair;
      }
    }

    return null;
  }

  public final int getContentLength() {
    String lenStr = this.firstHeader("Content-Length");

    // Returns -1 when the header is missing; a non-numeric value throws NumberFormatException.
    return lenStr == null ? -1 : Integer.parseInt(lenStr);
  }

  public final String getContentType() {
    return this.firstHeader("Content-Type");
  }

  public abstract Cookie[] getCookies();

  /**
   * Splits each hdr header value at ',' and ';' into name=value parts: $Version sets the version
   * for later cookies in that header, $Domain and $Path apply to the last cookie made, and any
   * other name makes a cookie. $Version="1"; sid="a"; $Path="/" yields sid=a, version 1, path /.
   * Returns null without such a header; a part without '=' ends that header's parsing.
   */
  protected Cookie[] getCookies(String hdr) {
    HttpPair[] pairs = getPairs(hdr);

    if (pairs == null) {
      return null;
    }

    Vector v = new Vector();
    Cookie cookie;
    String name, value;
    StringTokenizer tokens, values;
    int version;

    for (int i = 0; i < pairs.length; i++) {
      version = 0;
      tokens = new StringTokenizer(pairs[i].value, ",;");
      cookie = null;

      while (tokens.hasMoreElements()) {
        name = null;
        value = null;
        values = new StringTokenizer(tokens.nextToken(), "=");

        if (values.hasMoreElements()) {
          name = values.nextToken().trim();
        } else {
          break;
        }

        if (values.hasMoreElements()) {
          // the value is the rest of the token after the first '=', '=' signs included
          value = values.nextToken("").substring(1).trim();
        } else {
          break;
        }

        // an attribute's or a versioned cookie's quoted value stands without its quotes
        if (((version != 0) || (name.charAt(0) == '$'))
            && (value.length() > 1) && value.startsWith("\"") && value.endsWith("\"")) {
          value = value.substring(1, value.length() - 1);
        }

        if (name.charAt(0) == '$') {
          if (name.equalsIgnoreCase("$Version")) {
            version = Integer.parseInt(value);
          } else if (name.equalsIgnoreCase("$Domain") && (cookie != null)) {
            cookie.setDomain(value);
          } else if (name.equalsIgnoreCase("$Path") && (cookie != null)) {
            cookie.setPath(value);
          }
        } else {
          try {
            cookie = new Cookie(name, value);
            cookie.setVersion(version);
            v.addElement(cookie);
          } catch (IllegalArgumentException e) {
          }
        }
      }
    }

    Cookie[] retval = new Cookie[v.size()];

    for (int i = 0; i < retval.length; i++) {
      retval[i] = (Cookie) v.elementAt(i);
    }

    return retval;
  }

  public final boolean getKeepAlive() {
    String keepStr = this.firstHeader("Connection");

    // Only the value Keep-Alive, in any case, counts.
    return (keepStr == null) ? false
                             : keepStr.equalsIgnoreCase("Keep-Alive");
  }

  public final HttpPair getPair(int idx) {
    return (HttpPair) headers.elementAt(idx);
  }

  /**
   * Counts matches first so the array is exactly sized, then rewinds the cursor to fill it;
   * returns null, not an empty array, when nothing matches.
   */
  public HttpPair[] getPairs(String key) {
    int count = 0;
    Cursor c = headers.enumerate();
    HttpPair pair;

    while (c.next()) {
      if (((HttpPair) c.get()).key.equalsIgnoreCase(key)) {
        ++count;
      }
    }

    if (count == 0) {
      return null;
    } else {
      HttpPair[] result = new HttpPair[count];

      count = 0;
      c.reset();

      while (c.next()) {
        pair = (HttpPair) c.get();

        if (pair.key.equalsIgnoreCase(key)) {
          result[count++] = pair;
        }
      }

      return result;
    }
  }

  protected void readHeaders(InputStream in, byte[] buff)
    throws IOException
  {
    String line = null;

    // readLine returns null on the empty line that closes the header block, which ends the loop.
    while ((line = HttpHeaders.readLine(in, buff)) != null) {
      int idx = line.indexOf(":");

      if (idx < 0) {
        throw new IOException("Malformed header line");
      }

      // Splitting at the first colon keeps later colons in the value, so Host: h:80 gives value
      // h:80.
      headers.append(new HttpPair(line.substring(0, idx)
                                      .trim(),
                                  line.substring(idx + 1).trim()));
    }
  }

  /**
   * Collects bytes until CR LF and returns them as a String in the platform charset, or null for
   * an empty line; a lone CR is kept as data, and end of stream before CR LF throws IOException.
   */
  protected static String readLine(InputStream in, byte[] buff)
    throws IOException
  {
    int c = 0;
    int idx = 0;

    while ((c = in.read()) != -1) {
      if (c == '\r') {
        c = in.read();

        if (c == -1) {
          break;
        }

        if (c == '\n') {
          return (idx > 0) ? new String(buff, 0, idx) : null;
        } else {
          buff[idx++] = '\r';
        }
      }

      buff[idx++] = (byte) c;

      // Growing at length-1 keeps room for the two bytes a lone CR adds; the larger array, 1024 to
      // 1740 for example, replaces only the local reference, so the caller's array keeps its size.
      if (idx >= (buff.length - 1)) {
        byte[] nBuff = new byte[(int) (buff.length * buffGrowth)];

        System.arraycopy(buff, 0, nBuff, 0, idx);
        buff = nBuff;
      }
    }

    throw new IOException("Unexpected EOF");
  }

  public final void setContentLength(int len) {
    this.setHeader("Content-Length", String.valueOf(len));
  }

  public final void setContentType(String mime) {
    this.setHeader("Content-Type", mime);
  }

  /**
   * Overwrites the value of the first pair with this name, keeping its place and spelling; later
   * duplicates are left as they are.
   */
  public void setHeader(String key, String value) {
    HttpPair pair = this.firstPair(key);

    if (pair == null) {
      headers.append(pair = new HttpPair(key));
    }

    pair.value = value;
  }

  public final void setKeepAlive() {
    this.setHeader("Connection", "Keep-Alive");
  }

  protected void writeHeaders(OutputStream out)
    throws IOException
  {
    HttpPair pair;

    for (int i = 0; i < headers.getSize(); i++) {
      pair = (HttpPair) headers.elementAt(i);
      out.write(new StringBuffer(String.valueOf(pair.key)).append(": ")
                                                          .append(pair.value)
                                                          .append(lineTerm)
                                                          .toString().getBytes());
    }
  }
}
