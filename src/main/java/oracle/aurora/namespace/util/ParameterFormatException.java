package oracle.aurora.namespace.util;

/**
 * Thrown by ParameterReferenceParser when the next address is not of the expected type, or its
 * content is not of the expected kind.
 */
public class ParameterFormatException extends Exception {

    public ParameterFormatException(String message) {
	super(message);
    }
}
