/*
 * Holds the record for one object in a memory graph: an id, per-memory-type total sizes, a cursor
 * over its reference slots and its referrers. The constructor seeds the total with the object's
 * own size. propagate then walks back through the referrers, adds that size once to each object
 * that reaches this one, and flags slots that lead back here. The report writes one linked section
 * per object and resolves each child's record through the walker's userData.
 */
package oracle.aurora.memstat;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;

import oracle.aurora.util.ClassDescription;
import oracle.aurora.util.Cursor;
import oracle.aurora.util.GraphWalker;
import oracle.aurora.util.JRIExtensions;
import oracle.aurora.util.OrderedCollection;
import oracle.aurora.vm.OracleRuntime;

public class MemStatResult
{
	public Object node;		// associated object
	public int nodeID;
	public int[] totalSize;
	protected MemStatResult mark;
	public boolean[] circularities;
	public Cursor cursor;	// slots cursor
	protected OrderedCollection referrers;
	
	protected MemStatResult(Object node, int id, boolean stable)
	{
		this.node = node;
		this.nodeID = id;
		
		Class cls = node.getClass();
		// Slot count is the references in an Object array, zero for a primitive array, and
		// otherwise the non-primitive fields; a String[5] gives 5 and an int[5] gives 0.
		int nChildren = cls.isArray() ? (cls.getComponentType().isPrimitive() ?
			0 : ((Object[]) node).length) :
			ClassDescription.describe(cls).nonPrimFields.length;
		
		totalSize = getDirectSize();
		mark = null;
		cursor = null;
		
		// With no slots, cursor and circularities both stay null, and the report checks the cursor
		// before it reads circularities.
		if (nChildren > 0) {
			circularities = new boolean[nChildren];
			
			if (cls.isArray())
				cursor = stable ?
					(Cursor) new StableArrayCursor((Object[]) node) :
					(Cursor) new ArrayCursor((Object[]) node);
			else
				cursor = stable ?
					(Cursor) new StableFieldsCursor(node,
					ClassDescription.describe(cls).nonPrimFields) :
					(Cursor) new FieldsCursor(node,
					ClassDescription.describe(cls).nonPrimFields);
		}
		
		referrers = new OrderedCollection(3);
	}
	
	public Field fieldAt(int slotIdx)
	{
		if (node.getClass().isArray())
			throw new RuntimeException("Node is an Array");
		
		// The index follows the order of nonPrimFields, the same array the field cursors are built
		// from, so a cursor index names the same field here.
		return ClassDescription.describe(node.getClass()).nonPrimFields[slotIdx];
	}
	
	public int[] getDirectSize()
	{
		int[] result = new int[MemStat.N_MEM_TYPES];	// one entry per memory type
		// Only the node's own memory type gets a value: with three types, memtype 1 and size 24,
		// the result is {0, 24, 0}.
		result[MemStat.memtype(node)] = JRIExtensions.getObjectSize(node);
		return result;
	}
	
	public MemStatReferrer getReferrer(int idx)
	{
		return (MemStatReferrer) referrers.elementAt(idx);
	}
	
	public Cursor getReferrers()
	{
		return referrers.enumerate();
	}
	
	/**
	* This will walk the objects that can reach this object and add the
	* size of this object to the total size of these objects.
	*/
	
	protected void propagate()
	{
		int mtype = MemStat.memtype(node);
		int sz = JRIExtensions.getObjectSize(node);
		GraphWalker walker = new GraphWalker(false,
			new ReferrerTraverser(), null);
		walker.walkRoot(new MemStatReferrer(this, 0), false);
		// The first step is dropped before the loop, so only the entries the walker yields after
		// it are counted.
		walker.next();
		
		while (walker.next()) {
			MemStatReferrer ref = (MemStatReferrer) walker.get();
			// A referrer that is this node itself means its slot slotIdx leads back here, so the
			// slot is flagged rather than counted.
			if (ref.ref == this)
				circularities[ref.slotIdx] = true;
			else if (ref.ref.mark != this) {
				ref.ref.mark = this;
				ref.ref.totalSize[mtype] += sz;
			}
		}
	}
	
	protected static void writeClass(Object obj, Writer w) throws IOException
	{
		Class cls = obj.getClass();
		
		// Arrays print as component name and length, so a String array of three reads
		// java.lang.String[3].
		if (cls.isArray())
			w.write(cls.getComponentType().getName() + "[" +
				JRIExtensions.getArrayLength(obj) + "]");
		else
			w.write(cls.getName());
	}
	
	protected void writeHTMLReport(Writer w, MemStat m, String prefix)
		throws IOException
	{
		w.write("<b><hr><p>\n<a name=\"OBJID:" + nodeID + "\"></a>" +
			"<table><caption><b>Results</b></caption>\n" +
			"<tr><td align=right>ident:</td><td>");
		
		writeIdent(w);
		
		String toString = null;
		try { toString = node.toString(); }
		catch (Exception e) {
			toString = "Exception during toString(): " + e.getMessage();
		}
		// The text is the object's data: markup in it is shown, not taken as part of the page.
		toString = String.valueOf(toString).replace("&", "&amp;").replace("<", "&lt;")
			.replace(">", "&gt;");
		
		w.write("</td></tr>\n<tr><td align=right>toString:</td><td>" +
			toString + "</td></tr>\n<tr><td align=right>" +
			"dir. size:</td><td>" + MemStat.memTypeString(getDirectSize())
			+ "</td></tr>\n<tr><td align=right>" +
			"tot. size:</td><td>" + MemStat.memTypeString(totalSize) +
			"</td></tr></table><p>\n" +
			"<table rules=all cellpadding=4>\n" +
			"<caption align=top><b>Slots</b></caption>\n<tr>" +
			"<td><center><b>field</b></center></td>\n" +
			"<td><center><b>reference</b></center></td>\n" +
			"<td><center><b>tot. size</b></center></td></tr>\n");
		
		if (cursor != null) {
			cursor.reset();
			while (cursor.next()) {
				if (cursor.get() != null) {
					w.write("<tr><td>");
					writeSlotName(w, cursor.getIndex());
					w.write("</td>\n<td>");
					MemStatResult msr = (MemStatResult)
						m.gw.getStatus(cursor.get()).userData;
					msr.writeRef(w, prefix);
					if (circularities[cursor.getIndex()])
						w.write(" [circ]");
					w.write("</td>\n<td>" +
						MemStat.memTypeString(msr.totalSize) +
						"</td></tr>\n");
				}
			}
		}
		
		w.write("</table><p>\n" +
			"<table rules=all cellpadding=4>\n<caption align=top>" +
			"<b>Referrers</b></caption>\n" +
			"<tr><td><center><b>referrer</b></center></td>\n" +
			"<td><center><b>field</b></center></td></tr>\n");
		
		Cursor c = referrers.enumerate();
		while (c.next()) {
			w.write("<tr><td>");
			MemStatReferrer refr = (MemStatReferrer) c.get();
			refr.ref.writeRef(w, prefix);
			w.write("</td>\n<td>");
			refr.ref.writeSlotName(w, refr.slotIdx);
			w.write("</td></tr>\n");
		}
		
		w.write("</table><p>");
	}
	
	protected void writeIdent(Writer w) throws IOException
	{
		node.getClass();
		int type = OracleRuntime.memtype(node);
		int code = OracleRuntime.memcode(node);
		
		// memory type 0 -> "C", 1 -> "S", anything else -> "P"
		w.write(nodeID + ":" + ((type==0) ? "C" :
			((type==1) ? "S" : "P")) + code + " ");
		
		writeClass(node, w);
	}
	
	protected void writeRef(Writer w, String prefix) throws IOException
	{
		// Points at the chunk file MemStat.chunkName gives for this id, and at the OBJID anchor
		// that writeHTMLReport writes there.
		w.write("<a href=\"" + MemStat.chunkName(prefix, nodeID)
			+ "#OBJID:" + nodeID + "\">");
		
		writeIdent(w);
		w.write("</a>");
	}
	
	protected void writeSlotName(Writer w, int idx) throws IOException
	{
		// The array check comes first because fieldAt throws for arrays.
		if (node.getClass().isArray())
			w.write("[" + idx + "]");
		else
			w.write(fieldAt(idx).getName());
	}
}
