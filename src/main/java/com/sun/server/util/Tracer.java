package com.sun.server.util;

import java.util.Observable;

/**
 * The Tracer provides a way to output trace information for a specific
 * named group.  Each individual tracer can be enabled or disabled
 * to generate output individually.  A <I>Tracer</I> object should be
 * given a meaningful label using the <I>name</I> parameter on the
 * constructor.  Once created, a tracer can be enabled or disabled
 * using the <I>setTracing</I> method to adjust the output.
 *
 * A Tracer is used in code with the following example:
 *
 *<P><blockquote><pre>
 * <I>static</I> <I>final</I> Tracer dbgTracer = <I>new</I> Tracer(<I>"DBG"</I>);
 * </pre></blockquote>
 *
 * Once the Tracer is defined, the trace method can be used to display
 * a specific message.  A trace statement should have three items: the
 * <I>Tracer</I> variable name, a message describing the current state,
 * and an optional exception object, to create a trace output message.
 *
 *<P><blockquote><pre>
 * dbgTracer.trace("Start of the call.");
 * <I>...</I>
 * dbgTracer.trace("End of the call.", null);
 * </pre></blockquote>
 *
 * A trace message is sent to the observers of this
 * <I>java.util.Observable</I> and printed through the
 * <I>ErrorFormatter</I>; the exception stack trace, if any, is printed
 * as well.  Tracers with the same name are managed together by the
 * <I>TracerManager</I>.
 *
 * @see ServerTracer
 */
public class Tracer extends Observable {

    /**
     * The name for this trace group.  Enabling tracing by
     * name will activate all occurrances of this Tracer
     * within the program.
     */
    private String name = "";

    /**
     * Set to true if tracing should occur.
     */
    private boolean tracing = false;

    /**
     * Public constructor for the instance of the Tracer.
     * A name of this tracer instance is required and used
     * to allow a group of tracers with the same label
     * to be turned on/off at the same time.
     */
    public Tracer(String name) {

	// Retain locally
	this.name = name;

	// Put the tracer instance in the manager
	TracerManager.addTracer(this);
    }

    public String getName() {
	return name;
    }

    /**
     * Returns the tracing state for this instance.
     * @return tracing state of `true' or `false'
     */
    public boolean isTracing() {
	return tracing;
    }

    /**
     * Renames this tracer, re-registering it with the TracerManager.
     */
    public void setName(String name) {

	// Removal must use the old name. After the rename it would look in the new group's list and
	// leave a stale reference in the old one.
	TracerManager.removeTracer(this);

	// Add this reference to the base debug table
	this.name = name;

	// Re-adding gives this tracer the tracing state of the new group, as addTracer decides it.
	TracerManager.addTracer(this);
    }


    /**
     * Sets the tracing state for this instance
     *
     * @param	flag true if tracing should produce output
     */
    public void setTracing(boolean flag) {
	tracing = flag;
	// Observable notifies only after setChanged. Observers get the Tracer itself here but an
	// Object[] {msg, exc} from trace, so they must tell the two apart by type.
	setChanged();
	notifyObservers(this);
    }

    /**
     * Returns the <I>Tracer</I> information.
     * @return	the tracer name and tracing flag
     */
    public String toString() {
	return ("[" + "name=" + name + "," + "tracing=" + tracing + "]");
    }

    /**
     * Traces the information supplied if tracing is enabled.
     *
     * @param	msg The message to be displayed.
     */
    public void trace(String msg) {
	// Same as trace(msg, null).
	trace(msg, null);
    }

    /**
     * Traces the information supplied if tracing is enabled.
     *
     * @param	msg The message to be displayed.
     * @param	exc The exception to print.
     */
    public void trace(String msg, Exception exc) {
	// Observers hear of messages only while tracing is on.
	if (tracing) {
	    // exc may be null in this array.
	    Object args[] = { msg, exc };
	    setChanged();
	    notifyObservers(args);

	    // Display the various items in the Trace.
	    ErrorFormatter.printMessage(ErrorFormatter.formatMessage(null, name,
		    msg));

	    if (exc != null) {
		// printStackTrace writes to System.err.
		exc.printStackTrace();
	    }
	}
    }
}
