package oracle.aurora.compiler;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The state of the Db trace helper: where it writes, how deep it indents, whether it traces, the
 * memory in use at the last mem() and the timer of the innermost timed section (null while
 * nothing is timed).
 */
class DbData {
    Timer timer;
    PrintWriter writer = new PrintWriter(System.out);
    boolean traceOn;
    long inUse;
    int indentation;

    void indent()
    {
        for (int i = 0; i < indentation; i++) {
            writer.write("  ");
        }
    }

    /**
     * A timed section: its category, its id (may be null) and the sections timed within it.
     */
    static class Timer {
        private final Timer parent;
        private final String category;
        private final String id;
        private final long start = System.currentTimeMillis();
        private long time = -1;
        private final Vector children = new Vector();

        Timer(Timer parent, String category, String id)
        {
            this.parent = parent;
            this.category = category;
            this.id = id;
        }

        /** Starts a section within this one and returns its timer. */
        Timer enter(String category, String id)
        {
            Timer t = new Timer(this, category, id);
            children.addElement(t);
            return t;
        }

        /** Ends this section and returns the timer of the section around it. */
        Timer leave()
        {
            time = System.currentTimeMillis() - start;
            return parent;
        }

        String getId()
        {
            return id;
        }

        String getCategory()
        {
            return category;
        }

        /** Milliseconds spent in this section, so far if it has not ended. */
        long getTime()
        {
            return time < 0 ? System.currentTimeMillis() - start : time;
        }

        /** Prints this section's time and, indented below it, those of its sections. */
        void print(PrintWriter w)
        {
            print(w, "");
        }

        private void print(PrintWriter w, String indent)
        {
            w.println(indent + category + (id == null ? "" : ": " + id) + " " + getTime() + " msec.");
            for (Enumeration e = children.elements(); e.hasMoreElements();) {
                ((Timer) e.nextElement()).print(w, indent + "  ");
            }
        }
    }
}
