/*
 * Stands in for the JDK's removed sun.io.CharToByteConverter, over a java.nio.charset encoder that
 * reports malformed input. Only the members the project calls.
 */
package sun.io;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

public class CharToByteConverter {

  private final CharsetEncoder encoder;

  private CharToByteConverter(Charset charset) {
    encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPORT)
                                  .onUnmappableCharacter(CodingErrorAction.REPLACE);
  }

  public static CharToByteConverter getConverter(String encoding)
      throws UnsupportedEncodingException {
    try {
      return new CharToByteConverter(Charset.forName(encoding));
    } catch (IllegalArgumentException e) {
      throw new UnsupportedEncodingException(encoding);
    }
  }

  /**
   * Encodes all of input, e.g. a lone surrogate is malformed; a character the encoding cannot map
   * becomes the replacement.
   */
  public byte[] convertAll(char[] input) throws MalformedInputException {
    try {
      ByteBuffer out = encoder.encode(CharBuffer.wrap(input));
      byte[] bytes = new byte[out.remaining()];
      out.get(bytes);
      return bytes;
    } catch (CharacterCodingException e) {
      throw new MalformedInputException(e.getMessage());
    }
  }
}
