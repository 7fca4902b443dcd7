package oracle.aurora.memstat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

import oracle.aurora.memoryManager.Callback;
import oracle.aurora.memoryManager.EndOfCallRegistry;
import oracle.aurora.util.ClassDescription;
import oracle.aurora.util.Cursor;
import oracle.aurora.util.GraphWalker;
import oracle.aurora.util.JRIExtensions;
import oracle.aurora.util.NodeAssocFactory;
import oracle.aurora.util.NodeStat;
import oracle.aurora.util.NodeTraversal;
import oracle.aurora.util.RuntimeExtensions;
import oracle.aurora.util.Statistics;
import oracle.aurora.vm.OracleRuntime;

/**
 * <P>
 * This class performs memory statistics analysis.  Each instance of
 * this class collects statistics for a single analysis.  A static
 * method {@link #writeDump} is provided to perform an analysis of the
 * static variables and write the results to disk as a set of HTML
 * pages.  Another static method {@link #writeDumpAtEOC} is provided
 * that will invoke writeDump(path, name) at end of call.
 * </P>
 *
 * <P>
 * Instances of this class may be used for both <I>stable</I> and
 * <I>unstable</I> analyses, selected by the <I>stable</I> parameter
 * of the constructor.
 * </P>
 *
 * <P>
 * After constructing an instance of this class and prior to completing
 * the analysis, the class provides methods
 * to add static variables ({@link #analyzeAllClassStaticFields()} 
 * and {@link #analyzeClassStaticFields}) and specific objects
 * ({@link #analyzeRoot}) as roots of the analysis.
 * </P>
 * 
 * <P>
 * Once all desired roots have been added to the analysis,
 * <CODE>finishAnalysis()</CODE> is used to complete the analysis by
 * propagating the statistics of the nodes.  After this point,
 * additional roots may not be added.
 * </P>
 *
 */
public class MemStat{
    /**
     * The walker assigns each distinct object reached one MemStatResult through the factory in the
     * constructor.
     */
    protected GraphWalker gw;
    /**
     * Count of results created so far. IDs run densely from 0 to nextID-1, which is why getResults
     * can use them as array indexes.
     */
    protected int nextID;
    /**
     * Maps each analyzed Class to the cursor over its static fields. It is created lazily, so it
     * stays null until the first class is analyzed.
     */
    protected TreeMap classes;
    protected MemStatLeafAnalysis leafStats;
    long sessionSize;
    long newspaceSize;
    boolean newspaceEnabled;
    long internTableSize;
    long javaPoolSize;
    protected boolean stable;
    /**
     * Set once by finishAnalysis. After that, analyzeRoot refuses new roots and the result getters
     * become usable.
     */
    protected boolean propagated;
    /**
     * Non-null only while an end-of-call dump is registered and has not yet run.
     */
    protected static Callback eocThunk = null;

    public MemStat(boolean isStable) {
	sessionSize = OracleRuntime.getSessionSize();
	newspaceSize = OracleRuntime.getNewspaceSize();
	newspaceEnabled = OracleRuntime.newspaceEnabled();
	internTableSize = OracleRuntime.getInternTableSize();
	final ObjectTraverser trav = new ObjectTraverser(0);
	nextID = 0;
	// The factory reads leafStats and stable, which are assigned below. This works because the
	// factory only runs during a walk, after the constructor has finished.
	NodeAssocFactory factory = new NodeAssocFactory() {
		public Object create(Object node) {
		    leafStats.analyze(node);
		    // Post-increment gives the first node ID 0.
		    MemStatResult msr = new MemStatResult(node, nextID++, stable);
		    return msr;
		}
	    };
	gw = new GraphWalker(true, trav, factory);
	classes = null;
	leafStats = new MemStatLeafAnalysis();
	stable = isStable;
	propagated = false;
    }

    /**
     * Analyze the non-primitive static fields of all loaded classes,
     * skipping the classes in the stop list.
     * Results may be retrieved after analysis finished.
     */
    public void analyzeAllClassStaticFields() {
        Class[] classes = JRIExtensions.getLoadedClasses();
        for (int i=0; i<classes.length; i++) {
            // Classes in the stop list are the memstat and walker classes themselves, so their
            // statics are left out of the report.
            if (classStopList.get(classes[i]) == null)
                analyzeClassStaticFields(classes[i]);
        }
    }

    /**
     * Analyze a single class's non-primitive static fields.
     * Results may be retrieved after analysis finished.
     * @param cls class to analyze
     */
    public void analyzeClassStaticFields(final Class cls) {
	// Classes are compared by name through classCompare. A second request for the same class name
	// returns without walking it again.
	if (classes == null)
	    classes = new TreeMap(classCompare);
	else if (classes.containsKey(cls))
	    return;

        Cursor c = 
	    stable ? 
	    (Cursor) new StableFieldsCursor(cls,ClassDescription.getStaticNonPrimFields(cls)) :
	    new FieldsCursor(cls,ClassDescription.getStaticNonPrimFields(cls));

	// The cursor is stored before it is consumed so that writeHTMLReport can reset and replay it.
	classes.put(cls, c);
	while (c.next()) { 
	    // Null static fields have no object to walk. They still appear as "null" rows in the
	    // report.
	    if (c.get() != null) {
		analyzeRoot(c.get());
	    }
	}
    }

    /**
     * Performs a walk using the specified root and returns the
     * MemStatResult for the root.
     * @param root object to start the walk from
     */
    public MemStatResult analyzeRoot(Object root) {
	if (propagated)
	    throw new RuntimeException("Analysis already completed");

	// If root was reached in an earlier walk, its existing status is reused and the final lookup
	// still finds it.
	gw.walkRoot(root, false);

	while (gw.next()) {
	    NodeStat ns = gw.getStatus();
	    MemStatResult msr = (MemStatResult) (ns.userData);

	    // A non-empty context means this node was reached through a reference. Traversal 0 gives
	    // the referring node and the slot index used for the referrer entry. Roots get no referrer
	    // from this walk.
	    if (gw.getContext().getSize() > 0) {
		NodeTraversal nt = gw.getTraversal(0);
		MemStatResult parent = (MemStatResult) gw.getStatus(nt.node).userData;
		msr.referrers.append(new MemStatReferrer(parent, nt.cursor.getIndex()));
	    }
	}

	return ((MemStatResult) gw.getStatus(root).userData);
    }

    protected static final String defaultPath = "/tmp/memstat";
    protected static final String defaultName = "msoutput";

    /**
     * <P>
     * Driver program
     * </P>
     *
     * <P>
     * Dumps memory status information into the html files as specified
     * by the arguments.
     * </P>
     *
     * <P>
     * The first argument is the output directory.  If not specified, 
     * defaults to <code>
     * "/tmp/memstat"</code>.
     * </P>
     *
     * <P>
     * The second argument is the report name prefix.  Defaults to
     * <code>"msoutput" </code>.  The results are stored in
     * <code>{output_dir}/{prefix}.htm</code> with the detailed
     * chunk data in <CODE>{output_dir}/{prefix}<i>N</i>.htm</CODE> (where
     * <i>N</i> is the chunk number).
     * </P>
     *
     * <P>
     * The optional third argument, if present, causes a dump of the
     * node hash statistics of the graph walk.
     * </P>
     *
     * @param args at most only the first three arguments are used
     */
    public static void main(String args[]) throws IOException {
	MemStat ms = MemStat.writeDump(args.length > 0 ? args[0] : null, 
				       args.length > 1 ? args[1] : null);

	// Only the presence of a third argument matters. Its value is ignored.
	if (args.length > 2) {
	    PrintWriter w = new PrintWriter(System.out);
	    ms.gw.getNodeHashStats().print(w);
	    w.flush();
	}
    }
    
    /**
     * Force a statistics propagation.  After finishAnalysis() has been
     * called, additional roots may not be added to the analysis.
     */
    public void finishAnalysis() {
	if (propagated) return;
	// The flag is set before propagating, so any analyzeRoot call from this point on throws.
	propagated = true;
	Cursor c = gw.getAllNodes();

	while (c.next()) {
	    ((MemStatResult)((NodeStat)(c.get())).userData).propagate();
	}

    }

    /**
     * Returns the leaf statistics collected by this analysis.
     */
    public MemStatLeafAnalysis getLeafStats() {
	return leafStats;
    }

    /**
     * Returns the results for all nodes encountered during the
     * analysis, indexed by node ID.  The analysis must be complete at
     * the time the method is called (see finishAnalysis).
     */
    public MemStatResult[] getResults() {
	if (!propagated) throw new RuntimeException("Analysis not finished");

	// nextID is the number of nodes created, one per distinct object

	MemStatResult result[] = new MemStatResult[nextID];
	Cursor c = gw.getAllNodes();

	while (c.next()) {
	    MemStatResult msr = (MemStatResult)(((NodeStat)c.get()).userData);
	    // Each result lands at its own nodeID. Slots with no node stay null, and writeHTMLReport
	    // skips them.
	    result[msr.nodeID] = msr;
	}

	return result;
    }

    /**
     * Returns whether the analysis is stable or not.
     * 
     * @return true iff the analysis is stable
     */
    public boolean isStable() {
	return stable;
    }

    
    /**
     * Orders classes by name so the report lists them alphabetically. Two classes with the same
     * name from different loaders share one key.
     */
    protected static final Comparator classCompare = new Comparator() {
            public int compare(Object obj1, Object obj2) {
                return ((Class) obj1).getName().compareTo(((Class) obj2).getName());
            }

            public boolean equals(Object obj1, Object obj2) {
                return ((Class) obj1).getName().equals(((Class) obj2).getName());
            }
        };

    /**
     * <P>
     * classes whose static fields are skipped by
     * analyzeAllClassStaticFields.  These are the memstat and
     * supporting utility classes themselves.
     * </P>
     */
    protected static Hashtable classStopList = new Hashtable();

    static {
	   classStopList.put(RuntimeExtensions.class, "stop");
	   classStopList.put(ClassDescription.class, "stop");
	   classStopList.put(GraphWalker.class, "stop");
	   classStopList.put(JRIExtensions.class, "stop");
	   classStopList.put(MemStat.class, "stop");
	   classStopList.put(MemStatLeafAnalysis.class, "stop");
    }

    /**
     * Number of node results written to each chunk file.
     */
    protected static final int chunkSize=50;

    /**
     * <P>
     * Creates the appropriate chunk name given the root name. Assumes
     * chunk index is some integer multiple of <CODE>chunkSize</CODE>.
     *
     * <P>
     * For example, this method would return
     * <CODE>foolisham26.htm</CODE> if prefix were
     * <CODE>foolisham</CODE> and idx were <CODE>26*chunkSize</CODE>
     */
    protected static String chunkName(String prefix,  int idx) {
	// Integer division maps the node index to a chunk number. For example, idx 100 with chunkSize
	// 50 gives prefix2.htm, and idx 120 also gives prefix2.htm.
	return new StringBuffer().append(prefix).append(idx/chunkSize).append(".htm").toString();
    }

    protected static Writer createChunk(File path, String prefix, int idx) throws IOException {
	String cname = chunkName(prefix, idx);
	System.out.print("\nWriting node report: "+cname+" ...");
	// A null path writes relative to the current working directory.
	return new BufferedWriter(new FileWriter(path == null ? new File(cname) : new File(path, cname)));
    }

    protected static Writer createRoot(File path, String prefix) throws IOException {
	System.out.print("\nWriting base report: "+prefix+".htm ...");
	return new BufferedWriter(new FileWriter(path == null ? new File(prefix+".htm") : new File(path, prefix+".htm")));
    }

    /**
     * Indexed by memory type, so OracleRuntime.memtype must return 0, 1 or 2 for these names and
     * every per-type array of length 3.
     */
    protected static final String[] memTypeNames = { "call", "session", "permanent" };
    protected static final int N_MEM_TYPES = 3;

    /**
     * Value formatter for memory type strings.
     */
    protected static NumberFormat format = NumberFormat.getNumberInstance();
    static {
	// Exactly one fraction digit with locale grouping. For example, 1234.56 formats as "1,234.6"
	// in an English locale.
	format.setMinimumFractionDigits(1);
	format.setMaximumFractionDigits(1);
    }

    // Statistics value getters
    protected static final MemStatIntGetter nSamplesGetter = 
	new MemStatIntGetter() { public int get(Object val) { return ((Statistics)val).nSamples(); } };

    /**
     * The cast drops any fraction of the total.
     */
    protected static final MemStatIntGetter totalGetter = 
	new MemStatIntGetter() { public int get(Object val) { return (int)((Statistics)val).total(); } };

    protected static final MemStatIntGetter minimumGetter = 
	new MemStatIntGetter() { public int get(Object val) { return (int)((Statistics)val).minimum(); } };

    protected static final MemStatIntGetter maximumGetter = 
	new MemStatIntGetter() { public int get(Object val) { return (int)((Statistics)val).maximum();} };

    protected static final MemStatDoubleGetter meanGetter = 
	new MemStatDoubleGetter() { public double get(Object val) { return ((Statistics)val).mean(); } };

    // presently just returns the mean
    protected static final MemStatDoubleGetter stdDevGetter = 
	new MemStatDoubleGetter() { public double get(Object val) { return ((Statistics)val).mean(); } };

    /**
     * Concatenates the memTypeNames into a String.
     */
    protected static final String memTypeKeyString() {
	StringBuffer sb = new StringBuffer();
	sb.append(memTypeNames[0]);
	for (int i=1; i<N_MEM_TYPES; i++) {
	    sb.append(":");
	    sb.append(memTypeNames[i]);
	}
	return sb.toString();
    }

    /**
     * Creates a VALUE1:..:VALUEN+1 String given N+1 doubles
     */
    protected static final String memTypeString(double val[]) {
	// Example: {1.0, 2.5, 0.0} becomes "1.0:2.5:0.0", ordered call:session:permanent.
	StringBuffer sb = new StringBuffer();
	sb.append(format.format(val[0]));
	for (int i=1; i<N_MEM_TYPES; i++) {
	    sb.append(":");
	    sb.append(format.format(val[i]));
	}
	return sb.toString();
    }
	
    /**
     * Creates a VALUE1:..:VALUEN+1 String given N+1 int values
     */
    protected static final String memTypeString(int val[]) {
	StringBuffer sb = new StringBuffer();
	sb.append(Integer.toString(val[0]));
	for (int i=1; i<N_MEM_TYPES; i++) {
	    sb.append(":");
	    sb.append(Integer.toString(val[i]));
	}
	return sb.toString();
    }

    /**
     * Returns the corresponding measurements by extracting the value
     * (by ig) from each of the N Statistics objects.
     */
    protected static final double[] memTypeValue(MemStatDoubleGetter ig, Object[] vals) { 
	// Returns a new array each call, so callers may scale it in place.
	double result[] = new double[N_MEM_TYPES];
	for (int i=0; i<N_MEM_TYPES; i++)
	    result[i] = ig.get(vals[i]);
	return result;
    }

    /**
     * Returns the corresponding measurements by extracting the value
     * (by ig) from each of the N Statistics objects.
     */
    protected static final int[] memTypeValue(MemStatIntGetter ig, Object[] vals) {
	int result[] = new int[N_MEM_TYPES];
	for (int i=0; i<N_MEM_TYPES; i++) {
	    result[i] = ig.get(vals[i]);
	}
	return result;
    }

    protected static final int memtype(Object obj) {
	return OracleRuntime.memtype(obj);
    }

    /**
     * Static convenience method to write an analysis of the static
     * variables.
     *
     * @see #writeHTMLReport
     */
    public static MemStat writeDump(String path, String name) throws IOException {
	if (path == null) path = defaultPath;
	if (name == null) name = defaultName;

	// The full analysis runs before the directory is checked, so a bad path is only reported after
	// the walk has completed.
	final MemStat ms = new MemStat(true) ;
	ms.analyzeAllClassStaticFields();
	ms.finishAnalysis();

	File f = new File(path);

	if (f.isFile()) throw new RuntimeException(path+" should be a directory");
	if (!f.isDirectory() && !f.mkdirs()) throw new RuntimeException("Cannot make directory: "+path);
	if (!f.canWrite()) throw new RuntimeException("Cannot write to directory: "+path);
	System.out.print("Analyzing all class static fields...");
	ms.writeHTMLReport(f, name);
	return ms;

    }

    /**
     * Static convenience method to set up an EOC callback to the
     * writeDump method,.
     *
     * @see #writeDump
     */
    public static void writeDumpAtEOC(final String path, final String name) throws IOException {
	// While a dump is pending, later calls are ignored and the first path and name are kept.
	if (eocThunk == null) {
	    eocThunk = new Callback() { 
		    public void act(Object value) {
			// Clearing eocThunk first makes the callback run at most once per registration and
			// lets writeDumpAtEOC register again afterwards.
			if (eocThunk == null) return;
			else eocThunk = null;
			System.out.println("EOC memstat dump starting");
			try {
			    MemStat.writeDump(path, name);
			} catch (java.io.IOException e) {
			    e.printStackTrace();
			    // act cannot throw IOException, so the failure is rethrown unchecked after its
			    // trace is printed.
			    throw new RuntimeException("Internal error");
			}
			System.out.println("EOC memstat dump completed");
		    }
		};
	    EndOfCallRegistry.registerCallback(eocThunk);
	}
    }

    /**
     * <P>
     * Writes an HTML report.
     * </P>
     *
     * <P>
     * The root page consists of the runtime values, the leaf
     * statistics and, for each analyzed class, a table of its root
     * fields with references and total sizes of the structures they
     * point to.
     * </P>
     *
     * <P>
     * If the path is not specified, the current working directory is
     * used.
     * </P>
     *
     * <P>
     * The detailed information for the individual nodes is written to
     * chunk files, named by <CODE>chunkName</CODE> from the prefix.
     * </P>
     * 
     * @see #chunkName
     */
    public void writeHTMLReport(File path, String prefix) throws IOException {
	// Needs propagated totals and getResults, both of which require finishAnalysis first.
	if (!propagated) throw new RuntimeException("Analysis not finished");

	Writer w = createRoot(path, prefix);

	// write header info
	w.write("<html><head><title>MemStat Results</title></head>\n"+
		"<body><h1><center>MemStat Results</center></h1><br><p>\n"+
		"<table><caption><b>Runtime Values</b></caption>\n"+
		"<tr><td align=right>sessionSize:</td><td>"+sessionSize+"</td></tr>\n"+
		"<tr><td align=right>newspaceSize:</td><td>"+newspaceSize+"</td></tr>\n"+
		"<tr><td align=right>newspaceEnabled:</td><td>"+newspaceEnabled+"</td></tr>\n"+
		"<tr><td align=right>internTableSize:</td><td>"+internTableSize+"</td></tr></table><p>\n");

	leafStats.writeHTMLReport(w);

	// Write class static fields information
	w.write("<p><hr><h3><center>Roots</center></h3><p>\n");

	// iterate over the classes
	if (classes != null) { // at least one cursor
	    int idx=0;
	    Iterator iter=classes.keySet().iterator();
	    while (iter.hasNext()) {
		FieldsCursor c = (FieldsCursor)classes.get(iter.next());
		// The cursor was used up by the analysis. It is reset once to test for any field, then
		// reset again so the table starts at the first field.
		c.reset(); // start at beginning
		if (c.next()) { // has an object!
		    c.reset();
		    // write header
		    w.write("<table rules=all cellpadding=3>\n"+
			    "<caption align=top><b>Roots for "+((Class)c.getObject()).getName()+"</b></caption>\n"+
			    "<tr><td><center><b>field</b></center></td>\n"+
			    "<td><center><b>reference</b></center></td>\n"+
			    "<td><center><b>tot. size</b></center></td></tr>\n");
		    // visit all on this cursor
		    while (c.next()) { 
			Object obj = c.get();
			w.write("<tr><td>"+c.getField().getName()+"</td>\n<td>");

			if (obj == null) {
			    w.write("null");
			} else {
			    NodeStat nstat = gw.getStatus(obj);
			    if (nstat == null) {
				// The partial report is flushed to disk before the failure is raised.
				w.flush();
				throw new RuntimeException("getStatus("+obj+") returned null");
			    }
			    MemStatResult msr = (MemStatResult)nstat.userData;
			    msr.writeRef(w, prefix);
			    w.write("</td>\n<td>"+MemStat.memTypeString(msr.totalSize));
			}
			w.write("</td></tr>\n");
		    }
		    w.write("</table><p>\n");
		}
	    }
	}

	// write out the chunked objects
	MemStatResult[] results = getResults();

	for (int i=0; i<results.length; i++) {
	    // At i == 0 this closes the root page, and each later multiple of chunkSize starts a new
	    // file. With no results, the root page is closed at the end instead.
	    if (i%chunkSize == 0) {
		// create new chunk
		w.flush();
		w.close();
		w = createChunk(path, prefix, i);
		w.write("<html><head><title>GraphWalker Results (cntd)</title></head>\n"+
			"<body><h1><center>GraphWalker Results</center></h1><br><p>\n");
	    }
	    if (results[i] != null) results[i].writeHTMLReport(w, this, prefix);
	}

	w.flush();
	w.close();
    }
}
