package com.sun.server.util;

/**
 * An Alarm represents something to happen at a certain time in the future.
 * Internally, the time is stored as the number of milliseconds since
 * January 1, 1970, 00:00:00 GMT.
 *
 * The default time is 0. It is suggested that the time always be set
 * before adding the Alarm. If the time has not been set, the Alarm
 * will go off immediately.
 *
 */

public class Alarm
{
  // The following fields are exposed for internal use.
  // They should not be used by non component classes!

  protected long time;
  protected AlarmHandler handler;
  Object callback;
  /**
   * next links alarms inside an AlarmManager list. Scheduling overwrites it, so an alarm belongs
   * to one list at a time.
   */
  Alarm next; // Next alarm in the list.

  /**
    * Create an alarm with a time and an alarm handler.
    */

  public Alarm(long time, AlarmHandler handler)
  {
    this(time, handler, null);
  }

  /**
    * Create an alarm with a time and an alarm handler,
    * along with a client-provided callback object.
    */

  public Alarm(long time, AlarmHandler handler, Object callback)
  {
    this.time = time;
    this.handler = handler;
    this.callback = callback;
  }

  /**
   * Create an alarm. The default time is 0.
   */
  public Alarm(AlarmHandler handler)
  {
    // time stays 0, so scheduling this alarm unchanged makes it due at once.
    this.handler = handler;
  }


  public void fire()
  {
    // Runs on the thread executing AlarmManager.run, so a slow handler delays every later alarm.
    handler.handleAlarm(this);
  }

  public Object getCallback() { return callback; }

  /**
    * Get the current alarm time.
    */

  public long getTime() { return time; }

  /**
    * Set the current alarm time, in milliseconds since Jan 1, 1970.
    */

  public void setTime(long time)
  {
    this.time = time;
  }

  /**
    * Set the current alarm time to now + (n) milliseconds.
    */
  public void setTimeFromNow(long time)
  {
    // E.g. at 1,000,000 ms with 5000 passed in, time becomes 1,005,000.
    this.time = System.currentTimeMillis() + time;
  }
}
