package oracle.aurora.memstat;

import oracle.aurora.util.Cursor;
import oracle.aurora.util.GraphWalker;
import oracle.aurora.util.NodeStat;

/**
 * Walks references backwards: the children of a MemStatReferrer are the referrers of the node
 * that holds it.
 */
class ReferrerTraverser implements GraphWalker.Traverser {

    public Cursor traverse(NodeStat status) {
	return ((MemStatReferrer) status.node).ref.getReferrers();
    }
}
