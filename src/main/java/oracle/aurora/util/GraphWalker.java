package oracle.aurora.util;

/**
 * Walks a graph depth first from one root at a time, each node once: a node seen before, in this
 * walk or an earlier one, is not walked again. It keeps a NodeStat for each node, with the data the
 * factory makes for it; the context holds the path to the current node (a NodeTraversal a step).
 */
public class GraphWalker
{
    /** Gives the children of the graph's nodes. */
    public interface Traverser
    {
	/** A cursor over the children of the node of status, or null when it has none. */
	Cursor traverse(NodeStat status);
    }

    /**
     * Whether next() also stops at each further reference to a node seen before (true), or only
     * at the first (false).
     */
    protected boolean allReferences;
    protected Traverser traverser;
    protected NodeAssocFactory factory;
    protected NodeStat[] buckets = new NodeStat[64];
    protected int nNodes;
    protected OrderedCollection context = new OrderedCollection();
    /** The root of the walk until next() first reaches it. */
    protected Object root;
    /** The node next() returned last. */
    protected NodeStat current;
    /** Whether the current node is new, so that the next call goes on to its children. */
    protected boolean fresh;

    public GraphWalker(boolean allReferences, Traverser traverser, NodeAssocFactory factory) {
	this.allReferences = allReferences;
	this.traverser = traverser;
	this.factory = factory;
    }

    /**
     * Starts a walk from root; forget drops the nodes of the earlier walks, so that they are
     * walked again.
     */
    public void walkRoot(Object root, boolean forget) {
	if (forget) {
	    buckets = new NodeStat[buckets.length];
	    nNodes = 0;
	}
	context = new OrderedCollection();
	this.root = root;
	current = null;
	fresh = false;
    }

    /** Goes on to the next node reached: the root first. False when none is left. */
    public boolean next() {
	if (fresh) {
	    Cursor c = traverser.traverse(current);
	    if (c != null)
		context.append(new NodeTraversal(current.node, c));
	    fresh = false;
	}
	if (root != null) {
	    Object r = root;
	    root = null;
	    if (reach(r))
		return true;
	}
	while (context.getSize() > 0) {
	    Cursor c = getTraversal(0).cursor;
	    Object child;
	    if (!c.next())
		context.removeLast();
	    else if ((child = c.get()) != null && reach(child))
		return true;
	}
	return false;
    }

    /** Makes node the current one, new or seen before; whether next() stops at it. */
    protected boolean reach(Object node) {
	current = getStatus(node);
	fresh = current == null;
	if (fresh)
	    current = add(node);
	return fresh || allReferences;
    }

    protected NodeStat add(Object node) {
	Object data = factory == null ? null : factory.create(node);
	if (nNodes >= buckets.length * 3 / 4) {
	    NodeStat[] old = buckets;
	    buckets = new NodeStat[old.length * 2];
	    for (int i = 0; i < old.length; i++) {
		for (NodeStat ns = old[i], nx; ns != null; ns = nx) {
		    nx = ns.next;
		    int b = bucket(ns.node);
		    ns.next = buckets[b];
		    buckets[b] = ns;
		}
	    }
	}
	int b = bucket(node);
	nNodes++;
	return buckets[b] = new NodeStat(node, data, buckets[b]);
    }

    protected int bucket(Object node) {
	int h = System.identityHashCode(node);
	return (h ^ (h >>> 16)) & (buckets.length - 1);
    }

    /** The current node. */
    public Object get() {
	return current.node;
    }

    /** The status of the current node. */
    public NodeStat getStatus() {
	return current;
    }

    /** The status of node, null when no walk has reached it. */
    public NodeStat getStatus(Object node) {
	for (NodeStat ns = buckets[bucket(node)]; ns != null; ns = ns.next) {
	    if (ns.node == node)
		return ns;
	}
	return null;
    }

    /** The path to the current node, from its root. */
    public OrderedCollection getContext() {
	return context;
    }

    /** The step depth steps up the path to the current node: 0 is its parent. */
    public NodeTraversal getTraversal(int depth) {
	return (NodeTraversal) context.elementAt(context.getSize() - 1 - depth);
    }

    /** The status of every node reached so far. */
    public Cursor getAllNodes() {
	OrderedCollection all = new OrderedCollection(nNodes);
	for (int i = 0; i < buckets.length; i++) {
	    for (NodeStat ns = buckets[i]; ns != null; ns = ns.next)
		all.append(ns);
	}
	return all.enumerate();
    }

    /** The lengths of the node hash's chains, one sample per bucket. */
    public Statistics getNodeHashStats() {
	Statistics stats = new Statistics();
	for (int i = 0; i < buckets.length; i++) {
	    int len = 0;
	    for (NodeStat ns = buckets[i]; ns != null; ns = ns.next)
		len++;
	    stats.sample(len);
	}
	return stats;
    }
}
