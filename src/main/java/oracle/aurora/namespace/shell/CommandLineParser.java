/*
 * Reads one command from input on each tokens() call and splits it into arguments at spaces. A
 * double-quoted string stays one argument. \" becomes a quote and \n becomes a newline. A trailing
 * backslash or an unclosed quote continues the command onto more input lines, each prompted with
 * "> " when output is non-null. The tokenizer returns delimiters as tokens, and parse and
 * parseQuotedString switch it between space and quote delimiters.
 */
package oracle.aurora.namespace.shell;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public class CommandLineParser {

  private static String SPACE = " ";
  private static String QUOTE = "\"";
  private static char QUOTE_CHAR = '\"';
  private static String BACK_SLASH = "\\";
  private static String ESCAPED_NEW_LINE = "\\n";
  private static String NEW_LINE = "\n";
  private static String LITERAL_QUOTE = "\\\"";
  private static String NEWLINE_PROMPT = "> ";

  private StringTokenizer parser;
  private BufferedReader input;
  private PrintStream output;
  private Vector tokens;

  public CommandLineParser(BufferedReader in, PrintStream out) {
    input = in;
    output = out;
  }

  /* quotes, newlines, and back slashes have been absorbed;
     perform remaining translations */
  private String parse(String token) throws IOException {

    // A space delimiter is skipped by parsing the token after it.
    if (token.equals(SPACE)) {
      try {
        return parse(parser.nextToken(SPACE));
      } catch (NoSuchElementException ex) {
        return token;
      }
    } else if (token.charAt(0) == QUOTE_CHAR) {
      /* begin quoted string */
      token = token.substring(1);
      // A word that holds its closing quote is complete.
      if (token.endsWith(QUOTE) && !token.endsWith(LITERAL_QUOTE))
        return token.substring(0, token.length() - 1);
      // For the line echo "a b", the word "a is joined to " b", read up to the closing quote,
      // giving a b. If the quote ends the line, the catch prompts and joins the next line with a
      // newline.
      try {
        return token + parseQuotedString();
      } catch (NoSuchElementException ex) {
        /* allow multi-line quoted strings */
        print(NEWLINE_PROMPT);
        parser = new StringTokenizer(input.readLine(), QUOTE, true);
        return token + NEW_LINE + parseQuotedString();
      }
    } else if (token.equals(LITERAL_QUOTE)) {
      return QUOTE;
    } else if (token.equals(ESCAPED_NEW_LINE)) {
      return NEW_LINE;
    } else if (token.equals(BACK_SLASH)) {
      // A lone backslash between words gives a space. At the end of a line it continues onto the
      // next line, and replacing parser lets the loop in parseLine go on over that line.
      if (parser.hasMoreTokens()) return SPACE;
      token = token.substring(0, token.length() - 1);
      print(NEWLINE_PROMPT);
      parser = new StringTokenizer(input.readLine(), SPACE, true);
      try {
        return parse(parser.nextToken(SPACE));
      } catch (NoSuchElementException ex) {
        return token;
      }
    } else {
      return token;
    }

  }

  private void parseLine() throws IOException {
    String line = input.readLine();
    // End of input ends the reading as an IOException.
    if (line == null) throw new EOFException();
    parser = new StringTokenizer(line, SPACE, true);
    while (parser.hasMoreTokens()) tokens.addElement(parse(parser.nextToken(SPACE)));
  }

  private String parseQuotedString() throws IOException {
    String token = parser.nextToken(QUOTE);
    if (token.equals(QUOTE)) return "";
    try {
      // Consumes the closing quote. Without one, the string continues onto the next input line,
      // joined by a newline.
      parser.nextToken();
    } catch (NoSuchElementException ex) {
      print(NEWLINE_PROMPT);
      parser = new StringTokenizer(input.readLine(), QUOTE, true);
      return token + NEW_LINE + parseQuotedString();
    }
    if (token.equals(ESCAPED_NEW_LINE)) {
      return NEW_LINE;
    } else if (token.endsWith(BACK_SLASH)) {
      token = token.substring(0, token.length() - 1);
      if (parser.hasMoreTokens()) {
        return token + QUOTE;
      } else {
        return token;
      }
    } else {
      return token;
    }
  }

  private void print(String msg) {
    if (output != null) output.print(msg);
  }

  private void println(String msg) {
    if (output != null) output.println(msg);
  }


  /**
   * Each call starts a fresh token list and reads one command, including its continuation lines.
   */
  public String[] tokens() throws IOException {
    tokens = new Vector();
    parseLine();
    String[] args = new String[tokens.size()];
    tokens.copyInto(args);
    return args;
  }

}
