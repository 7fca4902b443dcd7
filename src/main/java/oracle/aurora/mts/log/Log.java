/*
 * A PrintWriter that can flush itself on a timer. A positive flush interval, in seconds, makes
 * initialize schedule an Alarm on the current session. Each time it fires, handleAlarm flushes if
 * no flush has happened within the interval, then re-arms itself. flush records when it ran, so
 * the alarm skips flushes that are not needed, and close sets the interval to zero so the alarm
 * stops re-arming.
 */
package oracle.aurora.mts.log;

import com.sun.server.util.Alarm;
import com.sun.server.util.AlarmHandler;
import com.sun.server.util.LocalStringManagerImpl;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

import oracle.aurora.mts.session.Session;

public class Log extends PrintWriter implements AlarmHandler, Cloneable {

  private int flushtime = 0;
  private long lastflush = System.currentTimeMillis();

  protected static LocalStringManagerImpl localStrings;
   
  // Contructors for PrintWriter

  public Log (OutputStream out) {
      this(out, false);
  }  
    
  public Log (OutputStream out, int flushtime) {
      this(out, false,flushtime);
  }  

  public Log (OutputStream out, boolean autoFlush) {
   this(out,autoFlush,0);
  }   
    
  public Log (OutputStream out, boolean autoFlush,int flushtime) {
    super( out, autoFlush);
    initialize(flushtime);
  }
    
  public Log (Writer out) {
      this(out,false);
  }  

  /**
   * This constructor never calls initialize, so flushtime stays 0 and no alarm is scheduled.
   */
  public Log (Writer out, boolean autoFlush) {
    super(out, autoFlush);
  }  
  public Log (Writer out, boolean autoFlush, int flushtime) {
    super(out, autoFlush);
    initialize(flushtime);
  }  
    
  public void flush() {
    if (flushtime != 0) {
       lastflush = System.currentTimeMillis();
    }
    
    super.flush();
      
  }

  public void close() {
    // A closed log is not flushed again: its alarm lapses at its next round instead of re-arming.
    flushtime = 0;
    super.close();
  }

  public void handleAlarm(Alarm alarm) {

    // Returning here without rescheduling lets the alarm lapse.
    if(flushtime == 0) return;
	
    // Example: with flushtime 5 and a last flush at 1000 ms, an alarm firing at 6000 ms or later
    // flushes; an earlier one only re-arms.
    if (alarm.getTime() >= lastflush + flushtime*1000) {
      flush();
    }
    alarm.setTimeFromNow(flushtime*1000);
    Session.THIS_SESSION.schedule(alarm);
  }

  private void initialize(int flushtime) {
    this.flushtime = flushtime;
    if(flushtime > 0) {
      Alarm alarm = new Alarm(this);
      alarm.setTimeFromNow(flushtime*1000);
      Session.THIS_SESSION.schedule(alarm);
    }
  }
    
  /**
   * The field is static, so the runtime class of the first caller fixes the string manager for
   * every Log and subclass.
   */
  protected LocalStringManagerImpl localStrings() {
      if (localStrings == null) {
          localStrings = new LocalStringManagerImpl(this.getClass());
      } 
      return localStrings;
  }
    
}
