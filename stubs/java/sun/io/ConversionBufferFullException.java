/*
 * Stands in for the JDK's removed sun.io.ConversionBufferFullException:
 * ByteToCharConverter.convert throws it when the output does not fit.
 */
package sun.io;

public class ConversionBufferFullException extends java.io.CharConversionException {

  public ConversionBufferFullException(String s) {
    super(s);
  }
}
