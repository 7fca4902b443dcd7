/*
 * Counts sampled instances of one non-array class per memory type and derives sizes from the
 * class's fixed instance size, so each instance adds the same number of bytes.
 */
package oracle.aurora.memstat;

import java.io.IOException;
import java.io.Writer;

import oracle.aurora.util.ClassDescription;

public class MemStatClassLeaf extends MemStatLeaf{
    protected int[] nObjects; 

    protected MemStatClassLeaf(Class type) {
	super(type);
	nObjects = new int[MemStat.N_MEM_TYPES];
    }

    /**
     * @return number of objects of this class by memory type
     */   
    public int[] getNObjects() {
	return nObjects.clone();
    }

    // returns sizes by memory type
    public int[] getTotalSize() {
	// scale changes its argument in place, but it works on the clone from getNObjects, so the
	// counters stay unchanged.
	return MemStatLeaf.scale(getNObjects(),ClassDescription.describe(type).instSize);
    }

    protected void sample(Object obj) {
	super.sample(obj);
	nObjects[MemStat.memtype(obj)]++;
    }

    protected void writeHTMLTrailer(Writer w) throws IOException {
	int sz = ClassDescription.describe(type).instSize;
	int[] szs = new int[MemStat.N_MEM_TYPES];
	// Formatted before the loop fills szs, so this string is all zeros; it fills the last column
	// because instance sizes never vary.
	String zStr = MemStat.memTypeString(szs);
	for(int i=0;i<MemStat.N_MEM_TYPES;i++) {
	    szs[i] = sz;
	}
	String szStr = MemStat.memTypeString(szs);
	
	w.write("<td>"+szStr+"</td><td>"+szStr+"</td><td>"+szStr+"</td><td>"+zStr+"</td>");
    }
}
