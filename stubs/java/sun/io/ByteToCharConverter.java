/*
 * Stands in for the JDK's removed sun.io.ByteToCharConverter, over a java.nio.charset decoder that
 * reports malformed input. Only the members the project calls.
 */
package sun.io;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

public class ByteToCharConverter {

  private final CharsetDecoder decoder;
  private int nextByte;

  private ByteToCharConverter(Charset charset) {
    decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT);
  }

  public static ByteToCharConverter getConverter(String encoding)
      throws UnsupportedEncodingException {
    try {
      return new ByteToCharConverter(Charset.forName(encoding));
    } catch (IllegalArgumentException e) {
      throw new UnsupportedEncodingException(encoding);
    }
  }

  /** Decodes all of input; a character the encoding cannot map becomes the replacement. */
  public char[] convertAll(byte[] input) throws MalformedInputException {
    decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
    try {
      CharBuffer out = decoder.decode(ByteBuffer.wrap(input));
      char[] chars = new char[out.remaining()];
      out.get(chars);
      return chars;
    } catch (CharacterCodingException e) {
      throw new MalformedInputException(e.getMessage());
    }
  }

  /**
   * Decodes input[inStart..inEnd) into output[outStart..outEnd) and returns the number of chars
   * written. Input that ends inside a character is malformed at that character's first byte. When
   * it throws, nextByteIndex() tells the index of the first byte not converted.
   */
  public int convert(byte[] input, int inStart, int inEnd, char[] output, int outStart, int outEnd)
      throws MalformedInputException, UnknownCharacterException, ConversionBufferFullException {
    ByteBuffer in = ByteBuffer.wrap(input, inStart, inEnd - inStart);
    CharBuffer out = CharBuffer.wrap(output, outStart, outEnd - outStart);
    decoder.reset().onUnmappableCharacter(CodingErrorAction.REPORT);
    CoderResult result = decoder.decode(in, out, true);
    if (result.isUnderflow())
      result = decoder.flush(out);
    nextByte = in.position();
    if (result.isMalformed())
      throw new MalformedInputException(result.length() + " malformed bytes at " + nextByte);
    if (result.isUnmappable())
      throw new UnknownCharacterException(result.length() + " unmappable bytes at " + nextByte);
    if (result.isOverflow())
      throw new ConversionBufferFullException("output full at input byte " + nextByte);
    return out.position() - outStart;
  }

  public int nextByteIndex() {
    return nextByte;
  }

  public int getMaxCharsPerByte() {
    return (int) Math.ceil(decoder.maxCharsPerByte());
  }
}
