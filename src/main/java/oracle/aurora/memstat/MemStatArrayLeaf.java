/*
 * Keeps statistics for one array class, counting element lengths per memory type and turning them
 * into byte sizes. sample checks the type through the superclass and records each array's length
 * under its memory type. The getters read the per-type Statistics back through MemStat's getters
 * and multiply by slotSize.
 */
package oracle.aurora.memstat;

import java.io.IOException;
import java.io.Writer;

import oracle.aurora.util.JRIExtensions;
import oracle.aurora.util.Statistics;

public class MemStatArrayLeaf extends MemStatLeaf{
    protected int slotSize;
    protected Statistics[] stats;

    protected MemStatArrayLeaf(Class type) {
	super(type);
	// Bytes per element slot; the statistics hold element counts, and every size getter multiplies
	// them by this value.
	slotSize = JRIExtensions.getFieldSize(type.getComponentType());
	stats = new Statistics[MemStat.N_MEM_TYPES];
	for (int i = 0; i < MemStat.N_MEM_TYPES; i++) {
	    stats[i] = new Statistics();
	}
    }

    // returns sizes by memory type
    public int[] getMaximumSize() {
	// Example: session-memory int arrays of lengths 2, 4 and 6 with a slotSize of 4 give a maximum
	// of 24, a minimum of 8 and a total of 48.
	return MemStatLeaf.scale(MemStat.memTypeValue(MemStat.maximumGetter,stats),slotSize);
    }

    // returns sizes by memory type
    public double[] getMeanSize() {
	return MemStatLeaf.scale(MemStat.memTypeValue(MemStat.meanGetter,stats),slotSize);
    }
    
    // returns sizes by memory type
    public int[] getMinimumSize() {
	return MemStatLeaf.scale(MemStat.memTypeValue(MemStat.minimumGetter,stats),slotSize);
    }

    /**
     * @return number of objects of this class by memory type
     */
    public int[] getNObjects()  {
	return MemStat.memTypeValue(MemStat.nSamplesGetter,stats);
    }

    public int getSlotSize() {
	return slotSize;
    }

    // returns sizes by memory type
    public double[] getStdDevSize() {
	return MemStatLeaf.scale(MemStat.memTypeValue(MemStat.stdDevGetter,stats),slotSize);
    }

    // returns sizes by memory type
    public int[] getTotalSize() {
	return MemStatLeaf.scale(MemStat.memTypeValue(MemStat.totalGetter,stats),slotSize);
    }

    public void sample(Object obj) {
	super.sample(obj);
	stats[MemStat.memtype(obj)].sample(JRIExtensions.getArrayLength(obj));
    }

    protected void writeHTMLTrailer(Writer w) throws IOException {
	w.write("<td>"+MemStat.memTypeString(getMinimumSize())+
		"</td><td>"+MemStat.memTypeString(getMaximumSize())+
		"</td><td>"+MemStat.memTypeString(getMeanSize())+
		"</td><td>"+MemStat.memTypeString(getStdDevSize())+
		"</td>");
    }
}
