package oracle.aurora.mts.log;

/**
 * The TraceLog of a session that has no log yet: it discards every message.
 * Session.setErrorLog and setEventLog replace it, and ServerTracer fetches the
 * session's log again while it holds one.
 */
public class NullTraceLog extends TraceLog {

  public NullTraceLog() {
    super(new NullWriter());
  }
}
