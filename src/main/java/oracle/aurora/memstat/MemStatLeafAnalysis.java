/*
 * Gathers memory statistics over sampled objects, both per class and per memory type. Each analyze
 * call feeds an object into the per-class leaf for its exact runtime class, which is created the
 * first time that class is seen. It also adds the object's size to the Statistics slot for its
 * memory type. The size and count getters fold those per-type Statistics into arrays through
 * MemStat.memTypeValue. writeHTMLReport writes the totals table and then one row group per leaf
 * class, in comparator order.
 */
package oracle.aurora.memstat;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.TreeMap;

import oracle.aurora.util.JRIExtensions;
import oracle.aurora.util.Statistics;

public class MemStatLeafAnalysis
{
	/**
	 * Keyed by Class and ordered by MemStat.classCompare, which also sets the row order of the
	 * leaf report.
	 */
	protected TreeMap     leaves = new TreeMap(MemStat.classCompare);
	/**
	 * Indexed by MemStat.memtype; the constructor fills every slot, so analyze never meets a null
	 * entry.
	 */
	protected Statistics[] stats = new Statistics[MemStat.N_MEM_TYPES];	// one per memory type
	protected Statistics ugaStats;
	protected Statistics sgaStats;
	
	public MemStatLeafAnalysis()
	{
		for (int i = 0; i < MemStat.N_MEM_TYPES; i++)
			stats[i] = new Statistics();
	}
	
	public void analyze(Object obj)
	{
		getLeaf(obj.getClass()).sample(obj);
		
		int oSz = JRIExtensions.getObjectSize(obj);
		// The index from MemStat.memtype must be below MemStat.N_MEM_TYPES, or this array access
		// throws.
		stats[MemStat.memtype(obj)].sample(oSz);
	}
	
	public MemStatLeaf getLeaf(Class cls)
	{
		MemStatLeaf result = (MemStatLeaf) leaves.get(cls);
		
		if (result == null) {
			// Only a direct caller can reach this, since analyze passes the class of a real
			// object, which is never primitive.
			if (cls.isPrimitive())
				throw new RuntimeException("Class is primitive: " + cls.getName());
			
			result = MemStatLeaf.create(cls);
			leaves.put(cls, result);
		}
		
		return result;
	}
	
	public Iterator getLeafClasses()
	{
		return leaves.keySet().iterator();
	}
	
	public int[] getMaximumSize()
	{
		return MemStat.memTypeValue(MemStat.maximumGetter, stats);
	}
	
	public double[] getMeanSize()
	{
		return MemStat.memTypeValue(MemStat.meanGetter, stats);
	}
	
	public int[] getMinimumSize()
	{
		return MemStat.memTypeValue(MemStat.minimumGetter, stats);
	}
	
	public int[] getNObjects()
	{
		return MemStat.memTypeValue(MemStat.nSamplesGetter, stats);
	}
	
	public double[] getStdDevSize()
	{
		return MemStat.memTypeValue(MemStat.stdDevGetter, stats);
	}
	
	public int[] getTotalSize()
	{
		return MemStat.memTypeValue(MemStat.totalGetter, stats);
	}
	
	protected void writeHTMLReport(Writer w) throws IOException
	{
		w.write("<table><caption><b>Totals (" + MemStat.memTypeKeyString() + ")"
			+ "</b></caption>\n" +
			"<tr><td align=right>objects:</td><td>" + MemStat.memTypeString(getNObjects()) + "</td></tr>\n" +
			"<tr><td align=right>tot. size:</td><td>" + MemStat.memTypeString(getTotalSize()) + "</td></tr>\n" +
			"<tr><td align=right>minimum:</td><td>" + MemStat.memTypeString(getMinimumSize()) + "</td></tr>\n" +
			"<tr><td align=right>maximum:</td><td>" + MemStat.memTypeString(getMaximumSize()) + "</td></tr>\n" +
			"<tr><td align=right>mean:</td><td>" + MemStat.memTypeString(getMeanSize()) + "</td></tr>\n" +
			"<tr><td align=right>sigma:</td><td>" + MemStat.memTypeString(getStdDevSize()) + "</td></tr>" +
			"</table><p>\n");
		
		w.write("<table rules=all cellpadding=3><caption align=top><b>Leaf Analysis" +
				"</b></caption>\n<tr><td><center><b>class</b></center></td>\n" +
				"<td><center><b>objects</b></center></td>\n" +
				"<td><center><b>total</b></center></td>\n" +
				"<td><center><b>min</b></center></td>\n" +
				"<td><center><b>max</b></center></td>\n" +
				"<td><center><b>mean</b></center></td>\n" +
				"<td><center><b>sigma</b></center></td></tr>\n");
		
		// Each key already has a leaf, so getLeaf only looks it up and never inserts into the map
		// while it is being iterated.
		Iterator iter = getLeafClasses();
		while (iter.hasNext())
			getLeaf((Class)iter.next()).writeHTMLReport(w);
		
		w.write("</table><p>\n");
	}
}
