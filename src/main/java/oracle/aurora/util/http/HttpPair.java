/*
 * A mutable header name and value; the one-argument constructor leaves value null.
 */
package oracle.aurora.util.http;

public class HttpPair {
  public String key;
  public String value;

  public HttpPair(String key) {
    this(key, null);
  }

  public HttpPair(String key, String value) {
    this.key = key;
    this.value = value;
  }
}
