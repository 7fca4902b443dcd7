package oracle.aurora.memstat;

import oracle.aurora.util.Cursor;
import oracle.aurora.util.GraphWalker;
import oracle.aurora.util.NodeStat;

/**
 * Gives the reference slots of an object: the elements of an object array, the non-primitive
 * instance fields of any other object. They are read through the cursor of the node's
 * MemStatResult, so that the walk goes where the report's slots point; the cursor's index is the
 * slot index.
 */
class ObjectTraverser implements GraphWalker.Traverser {

    /** options: MemStat asks for none (0), and there are none to take. */
    ObjectTraverser(int options) {
    }

    public Cursor traverse(NodeStat status) {
	return ((MemStatResult) status.userData).cursor;
    }
}
