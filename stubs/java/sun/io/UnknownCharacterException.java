/*
 * Stands in for the JDK's removed sun.io.UnknownCharacterException:
 * ByteToCharConverter.convert throws it for bytes its encoding cannot map.
 */
package sun.io;

public class UnknownCharacterException extends java.io.CharConversionException {

  public UnknownCharacterException(String s) {
    super(s);
  }
}
