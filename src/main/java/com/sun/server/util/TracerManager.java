package com.sun.server.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Maintains the table of Tracer objects for the server,
 * grouped by tracer name.
 */
public class TracerManager {
    /**
     * Maps each tracer name to a Vector of the Tracers that carry it.
     */
    private static SimpleHashtable tracerTable = new SimpleHashtable();

    /**
     * State needs to match the state of all the other objects.
     */
    private static boolean traceAll = false;

    /**
     * Adds a Tracer to the manager
     * @param t the Tracer instance to be added to the manager
     */
    public static void addTracer(Tracer t) {

	Vector v = (Vector) tracerTable.get(t.getName());

	// traceAll wins. Otherwise an unknown name starts off, a name whose list exists but is empty
	// starts on, and any other new tracer copies the group's state.
	if (traceAll) {
	    t.setTracing(true);
	}
	else if (v == null) {
	    t.setTracing(false);
	}
	else if (v.size() == 0) {
	    t.setTracing(true);
	}
	else {
	    // Set to current state
	    Tracer t2 = (Tracer) v.elementAt(0);
	    // Copying the first member keeps a group uniform, which isTracing relies on.
	    t.setTracing(t2.isTracing());
	}

	// Add to table
	if (v == null) {
	    v = new Vector(1);
	    tracerTable.put(t.getName(), v);
	}

	// The same instance is never listed twice.
	if (!v.contains(t)) {
	    v.addElement(t);
	}
    }

    /**
     * Determines if the tracers with the specified name are tracing.
     * @param	name the Tracer name
     * @return	`true' if tracing is enabled, `false' if not
     */
    public static boolean isTracing(String name) {
	Vector v = (Vector) tracerTable.get(name);

	if (v == null || v.size() == 0) {
	    return false;
	}

	// Look at just the first entry since
	// the state of each should be the same.
	Tracer t = (Tracer) v.elementAt(0);

	// Reading one member is enough while addTracer and setTracing keep each group uniform.
	return t.isTracing();
    }

    /**
     * Returns an Enumeration of all the tracer names.
     */
    public static Enumeration listTracers() {
	return tracerTable.keys();
    }

    /**
     * Removed a Tracer from the manager
     * @param t the Tracer instance to be removed from the manager
     */
    public static void removeTracer(Tracer t) {
	Vector v = (Vector) tracerTable.get(t.getName());

	if (v == null) {
	    v = new Vector(1);
	}

	// For an unknown name this removes from a throwaway list and does nothing. An emptied list
	// stays in the table.
	v.removeElement(t);
    }

    /**
     * Sets the state of tracing for the Tracer objects specified.
     * @param	nameList space separated names of the Tracers to set, or "*" for all
     * @param	flag set to `true' or `false'
     */
    public static void setTracing(String nameList, boolean flag) {
	if (nameList == null) {
	    return;
	}

	// traceAll also sets the state of tracers created later.
	if (nameList.equals("*")) {

	    // Set the trace all flag so that Tracers created later
	    // get this state
	    traceAll = flag;

	    // Need to set all the active tracers in the system
	    for (Enumeration e = tracerTable.keys(); e.hasMoreElements(); ) {
		Vector v = (Vector) tracerTable.get(e.nextElement());

		for (int i = 0; i < v.size(); i++) {
		    Tracer t = (Tracer) v.elementAt(i);
		    t.setTracing(flag);
		}
	    }

	    return;
	}

	// Names are separated by spaces.
	String[] names = TypeUtil.stringToArray(nameList, " ");

	for (int i = 0; i < names.length; i++) {
	    Vector v = (Vector) tracerTable.get(names[i]);

	    if (v != null && v.size() > 0) {
		for (int j = 0; j < v.size(); j++) {
		    Tracer t = (Tracer) v.elementAt(j);
		    t.setTracing(flag);
		}
	    }
	    else if (flag) {

		// Create a mapping to a Vector
		v = new Vector();
		// An empty list is recorded for the name, so a tracer created later under it starts on.
		tracerTable.put(names[i], v);
	    }
	    else {
		// No tracer has the name yet: a later one starts off.
		tracerTable.remove(names[i]);
	    }
	}
    }
}
