package oracle.aurora.memstat;

/**
 * A reference to a node: the node that holds it and the slot it is in.
 */
public class MemStatReferrer {
    public MemStatResult ref;
    public int slotIdx;

    MemStatReferrer(MemStatResult ref, int slotIdx) {
	this.ref = ref;
	this.slotIdx = slotIdx;
    }
}
