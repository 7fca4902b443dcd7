package oracle.aurora.sqljdecl;

/**
 * A syntax error the declaration scanner found, with its file and line in the message.
 */
public class ParseException extends Exception {
    public ParseException(String message)
    {
        super(message);
    }
}
