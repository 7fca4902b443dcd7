package oracle.aurora.util;

/**
 * What a GraphWalker keeps for a node it has reached: the node and the factory's data for it.
 */
public class NodeStat
{
    public Object node;
    public Object userData;
    /** The next node in the same bucket of the walker's node hash. */
    protected NodeStat next;

    protected NodeStat(Object node, Object userData, NodeStat next) {
	this.node = node;
	this.userData = userData;
	this.next = next;
    }
}
