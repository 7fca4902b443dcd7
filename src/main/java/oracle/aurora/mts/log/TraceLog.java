/*
 * A Log that prints level-filtered trace lines. write(level, s) prints only when the configured
 * level is at least the given one, and prefixes a bracketed timestamp in local or GMT form.
 * write(level, Throwable) renders the stack trace into a string, adding the root cause for a
 * ServletException, and sends it through the same path. Writes without a level use 2, which
 * matches the default threshold.
 */
package oracle.aurora.mts.log;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletException;

public class TraceLog extends Log {
    
  private int traceLevel = 2;
  private boolean useGMT = false;
  
  public TraceLog(OutputStream out) {
    // Auto-flush is on, and no flush interval is given, so no alarm is scheduled.
    super(out,true);
  }

  public TraceLog(Writer out) {
    super(out,true);
  }

  public int getLevel() {
    return traceLevel;
  }
  
  public String gmtFormat(Date date) {
    
    DateFormat gmtFormatter;
    
    // A new formatter is built on each call, so no formatter state is shared between callers.
    gmtFormatter = new SimpleDateFormat("d MMM yyyy HH:mm:ss 'GMT'",Locale.US);
    gmtFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

    return gmtFormatter.format(date);
  }
      
  /**
   * Null becomes the text "null" before PrintWriter.write sees it.
   */
  public void print(String s) {
    if (s==null)
      s = "null";
    super.write(s);
  }

  public void setLevel(int level) {
    traceLevel = level;
  }

  public void setUseGMT(boolean set) {
    useGMT = set;
  }
  
  public boolean useGMT() {
    return useGMT;
  }
  
  public void write(int level, String s) {
    // Example: with the level set to 1, write(2, s) prints nothing while write(1, s) prints.
    if (traceLevel >= level) {
      Date date = new Date();
      print("[");
      print(useGMT() ? gmtFormat(date) : date.toString());
      print("] ");
      println(s);
    }
  }

  public void write(int level, Throwable t) {
    if (traceLevel >= level) {
      StringWriter buf = new StringWriter ();
      PrintWriter pw = new PrintWriter (buf);
      t.printStackTrace (pw);
      
      // Continue to print the root cause, if it's a ServletException
      if (t instanceof ServletException) {
          Throwable thr = ((ServletException) t).getRootCause();
          if (thr != null) {
              pw.println("-- Root cause of " + t);
              pw.println("----------------------");
              thr.printStackTrace(pw);
              pw.println("----------------------");
          } else {
              pw.println("-- NO Root cause for " + t);
          }
      }
      
      // The inner writer is flushed so the StringWriter holds the full trace before toString.
      pw.flush ();
      write(level, buf.toString());
    }
  }

  /**
   * Level 2 matches the default threshold, so these writes print unless the level is lowered below
   * 2.
   */
  public void write(String s){
    write(2,s);
  }
  
  public void write(Throwable e) {
    write(2,e);
  }
  
}
