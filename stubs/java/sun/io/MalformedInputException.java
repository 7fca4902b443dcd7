/*
 * Stands in for the JDK's removed sun.io.MalformedInputException:
 * this package's converters throw it for input not well formed in their encoding.
 */
package sun.io;

public class MalformedInputException extends java.io.CharConversionException {

  public MalformedInputException(String s) {
    super(s);
  }
}
