package com.sun.server.util;

import oracle.aurora.mts.log.NullTraceLog;
import oracle.aurora.mts.log.TraceLog;
import oracle.aurora.mts.session.Session;

/**
 * ServerTracer provides a way to output trace information in a standard
 * format.  Besides the output of the standard Tracer, the messages are
 * also written to the server's event log.
 *
 * A <I>ServerTracer</I> object should be given a meaningful label using
 * the <I>name</I> parameter on the constructor.  Once created, tracing
 * can be enabled or disabled using the <I>setTracing</I> method.
 *
 * A ServerTracer is used in code with the following example:
 *
 * <PRE><BLOCKQUOTE><CODE>
 * <FONT COLOR="Teal">static final</FONT> ServerTracer dbgTracer = <FONT COLOR="Teal">new</FONT> ServerTracer("DBG");
 * </CODE></PRE></BLOCKQUOTE>
 *
 * Once the ServerTracer is defined, the trace method can be used to display a specific message.
 * A trace statement should have three items:  the <I>ServerTracer</I> variable name,
 * a message describing the current state, and an optional exception object,
 * to create a trace output message.
 *
 * <PRE><BLOCKQUOTE><CODE>
 * dbgTracer.trace(<FONT COLOR="Maroon">"Start of the call."</FONT>);
 * dbgTracer.trace(<FONT COLOR="Maroon">"End of the call.</FONT>, null);
 * </CODE></PRE></BLOCKQUOTE>
 */
public class ServerTracer extends Tracer {

    /**
     * The log class.
     */
    private static TraceLog eventLog;

    /**
     * The TracerManager class to register with.
     */
    private Class tmClass = TracerManager.class;

    /**
     * Constructs a ServerTracer.
     * @param	name the named trace type
     */
    public ServerTracer(String name) {
	// The base constructor registers this tracer with TracerManager, which may already set its
	// tracing state. The tmClass initializer runs only after this call returns.
	super(name);
    }

    /**
     * Overrides the base class to write the error to the event log
     * as well as the console.
     * @param msg the message to trace
     * @param exc the exception to trace
     */
    public void trace(String msg, Exception exc) {
	// The state is checked here as well, so the event log is written only while tracing is on.
	if (isTracing()) {
	    super.trace(msg, exc);
	    traceToLog(msg, exc);
	}
    }

    /**
     * Traces the information supplied to the event log.
     * @param msg the message to trace
     * @param exc the exception to trace
     */
    private void traceToLog(String msg, Exception exc) {
	// The log is static and shared by all instances. It is fetched again while it is still a
	// NullTraceLog, so a real log that becomes available later is picked up.
	if (eventLog == null || eventLog instanceof NullTraceLog) {
	    eventLog = Session.getEventLog();
	}

	// Build the message
	msg = ErrorFormatter.formatMessage(null, getName(),
	    msg);

	// Write message to the log, then the exception separately
	eventLog.write(3, msg);

	if (exc != null) {
	    // The exception is written as its own entry, at the same level as the message.
	    eventLog.write(3, exc);
	}

	// Flush the messages
	eventLog.flush();
    }
}
