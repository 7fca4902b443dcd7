/*
 * Writes indented trace and timing messages to a writer held in one static DbData instance. enter
 * and leave each replace data.timer with the timer that its own enter or leave call returns, and
 * print and indent only when an id was given or tracing is on. start replaces the whole DbData, so
 * a writer set by setWriter before start is dropped. done prints the timer to the writer.
 */
package oracle.aurora.compiler;

import java.io.PrintWriter;

public class Db {
    static DbData data = new DbData();

    public static void done()
    {
        if (data != null && data.timer != null) {
            data.timer.print(data.writer);
			data.writer.flush();
        }
    }
    
    
    public static void enter(Object category)
    {
        enter(category, null);
    }
    
    
    /**
     * Does nothing while no timer is set. Named entries always print and indent, but unnamed ones
     * do so only with tracing on, so the matching leave must see the same id to undo the
     * indentation.
     */
    public static void enter(Object category, Object what)
    {
        if (data.timer != null ) {
            String id = what == null? null: what.toString();
            String cat = category.toString();
            data.timer = data.timer.enter(cat, id);
            if (id != null) {
                output("entering "+cat+": "+id);
                push();
            } else if (data.traceOn) {
                output("entering "+cat);
                push();
            }
        }
    }

    
    public static void leave()
    {
        if (data.timer != null) {
            String id = data.timer.getId();
            if (id != null) {
                String cat = data.timer.getCategory();
                // Pop before printing so the leaving line lines up with its entering line.
                pop();
                // The time is read before leave() below replaces data.timer, while it is the timer
                // being left.
                output("leaving "+cat+": "+id + ", " + data.timer.getTime()
                       + " msec.");
            } else if (data.traceOn) {
                pop();
                output("leaving "+data.timer.getCategory());
            }
            data.timer = data.timer.leave();
        } else output("timer is null");
    }
    
    
    public static void leave(Object category)
    {
        if (data.timer != null) {
            String id = category.toString();
            String timerId = data.timer.getCategory();
            // A mismatch is only reported, and the current timer is still left below, whatever
            // category was given.
            if (!id.equals(timerId)) {
                output("enter/leave mismatch. leaving "+id + 
                       " while timing " + timerId);
            }
        }
        leave();
    }
    
    
    public static void mem(String s)
    {
        Runtime r = Runtime.getRuntime();
        // Collecting garbage first keeps unreachable objects out of the figure. The change is
        // measured against the previous mem call, so 5000 bytes in use after 3000 gives changed by
        // 2000.
        r.gc();
        long inUse = r.totalMemory() - r.freeMemory();
        long change = inUse - data.inUse;
        output("at "+s+" memory in use "+inUse+ " changed by "+change);
        data.inUse = inUse;
    }
    
    
    public static void output(String msg)
    {
        data.indent();
        data.writer.write(msg == null? "<null>": msg);
        data.writer.println();
		// Flushing after each line makes each message reach the writer's output as soon as it is
		// written.
		data.writer.flush();
    }
    
    
    public static void output(String label, Object obj)
    {
        data.indent();
        data.writer.write(label);
        data.writer.write(" = ");
        data.writer.write(obj == null? "<null>": obj.toString());
        data.writer.println();
		data.writer.flush();
    }
    
    
    public static void pop()
    {
        -- data.indentation;
    }
    
    
    /**
     * This unindents first so the message prints at the outer level, and push(msg) below prints
     * before indenting for the same reason.
     */
    public static void pop(String msg)
    {
        pop();
        output(msg);
    }
    
    
    public static void push()
    {
        ++ data.indentation;
    }
    
    
    public static void push(String msg)
    {
        output(msg);
        push();
    }
    
    
    static void setWriter(PrintWriter writer)
    {
        data.writer = writer;
    }
    
    
    public static void start()
    {
        data = new DbData();
    }
    

}
