package oracle.aurora.namespace.util;

/**
 * Thrown by ParameterReferenceParser when the addresses of the group asked
 * for are used up: the next address starts another group or there is none.
 */
public class EndOfGroup extends Exception {
    public EndOfGroup() {
	super();
    }
}
