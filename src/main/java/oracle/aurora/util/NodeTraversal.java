package oracle.aurora.util;

/**
 * One step of a GraphWalker's path: a node and the cursor over its children, standing at the
 * child the walk went on to.
 */
public class NodeTraversal
{
    public Object node;
    public Cursor cursor;

    protected NodeTraversal(Object node, Cursor cursor) {
	this.node = node;
	this.cursor = cursor;
    }
}
