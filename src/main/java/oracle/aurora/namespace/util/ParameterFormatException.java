package oracle.aurora.namespace.util;

/**
 * Thrown by ParameterReferenceParser when an address is not of the form asked for.
 */
public class ParameterFormatException extends Exception {
    public ParameterFormatException(String s) {
	super(s);
    }
}
