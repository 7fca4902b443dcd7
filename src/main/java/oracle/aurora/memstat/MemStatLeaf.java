/*
 * Base for per-type leaf statistics: create picks the array or class variant, sample rejects
 * objects of any other exact class, and writeHTMLReport emits a row of type, counts and total size
 * followed by the subclass's trailer columns.
 */
package oracle.aurora.memstat;

import java.io.IOException;
import java.io.Writer;

public abstract class MemStatLeaf{
    protected Class type;
    protected MemStatLeaf(Class type) {
	this.type = type;
    }

    protected static MemStatLeaf create(Class type) {
	if (type.isArray()) {
	    return new MemStatArrayLeaf(type);
	} 
	else {
	    return new MemStatClassLeaf(type);
	}
    }

    public abstract int[] getNObjects();
    public abstract int[] getTotalSize();

    public Class getType() {
	return type;
    }

    protected String getTypeString() {
	String result = "";
	Class t = type;
	// Peels off array levels so int[][] prints as int[][] rather than the JVM name [[I.
	while (t.isArray()) {
	    result += "[]";
	    t = t.getComponentType();
	}
	return t.getName() + result;
    }

    /**
     * Checks that the object is of this leaf's type.
     */
    protected void sample(Object obj) {
	// Compares exact classes, so an instance of a subclass is rejected too.
	if (obj.getClass() != type) {
	    throw new RuntimeException("Object: "+obj.toString()+" is not of type: "+getTypeString());
	}
    }

    protected abstract void writeHTMLTrailer(Writer w) throws IOException;

    /**
     * Scale size samples to total size samples
     */
    protected static double[] scale(double vals[], int fact) {
	double df = fact;
	for (int i=0;i<MemStat.N_MEM_TYPES;i++) {
	    // Multiplies in place and returns the same array, so callers must pass arrays they own.
	    vals[i] *= df;
	}
	return vals;
    }

    /**
     * Scale size samples to total size samples
     */
    protected static int[] scale(int vals[], int fact) {
	for (int i=0;i<MemStat.N_MEM_TYPES;i++) {
	    vals[i] *= fact;
	}
	return vals;
    }

    protected void writeHTMLReport(Writer w) throws IOException {
	w.write("<tr><td>"+getTypeString()+"</td><td>"+
		MemStat.memTypeString(getNObjects())+"</td><td>"+
		MemStat.memTypeString(getTotalSize())+"</td>");
	writeHTMLTrailer(w);
	w.write("</tr>\n");
    }
}
