package oracle.aurora.namespace.util;

/**
 * Thrown by ParameterReferenceParser when the addresses of the group being read are used up: the
 * next address starts another group, the vector ends, or another group was asked for.
 */
public class EndOfGroup extends Exception {

    public EndOfGroup() {
	super();
    }
}
