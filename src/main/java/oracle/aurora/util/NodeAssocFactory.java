package oracle.aurora.util;

/**
 * Makes the data a GraphWalker keeps with each node, when the walk first reaches the node.
 */
public interface NodeAssocFactory
{
    Object create(Object node);
}
