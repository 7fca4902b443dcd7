package com.sun.server.util;

/**
 * A mechanism for receiving callbacks at times in the future.
 * A client can schedule an alarm to be sent at any valid time,
 * or cancel an alarm that is currently pending. Note that a call
 * will fail (silently) if an attempt is made to cancel an alarm
 * which is not currently pending. To repeatedly send an alarm,
 * the AlarmHandler should re-set the alarm time it receives
 * and re-add the Alarm when notified.
 *
 */

public class AlarmManager implements Runnable
{
  /**
   * Head of a singly linked list in ascending time order. Equal times keep insertion order.
   */
  private Alarm alarms;

  /**
    * Cancel a pending alarm, if it is still around.
    */

  public synchronized void cancel(Alarm alarm)
  {
    // Matches by identity. An alarm not in the list is ignored. Only removing the head calls
    // notify, because only the head sets the sleeper's wait.
    Alarm curr = alarms;

    if (alarm == curr) {
      alarms = curr.next;
      notify();
    }
    else if (curr != null) {
      Alarm next;
      while ((next = curr.next) != null) {
	if (alarm == next) {
	  break;
	}
	curr = next;
      }

      // next is null only when the alarm was not found.
      if (next != null) {
	curr.next = next.next;
      }
    }
  }

  public synchronized void cancelAll()
  {
    alarms = null;
    notify();
  }

  public synchronized Alarm getNextActiveAlarm()
  {
    if (alarms == null) return null;
    // Non-blocking: returns and unlinks the head only once it is due, otherwise null.
    long time = alarms.time - System.currentTimeMillis();

    if (time > 0) {
      return null;
    }

    Alarm alarm = alarms;
    alarms = alarms.next;

    return alarm;
  }

  /**
   * Never returns null. It waits untimed while the list is empty, relying on schedule or cancelAll
   * to notify.
   */
  private synchronized Alarm getNextAlarm()
  {
    while (true) {
      if (alarms == null) {
	try {
	  wait();
	}
	catch (InterruptedException ignored) {
	}
      }
      else {
	long time = alarms.time - System.currentTimeMillis();

	// Checked again after every wake, so early wakeups and interrupts just re-evaluate the head.
	if (time <= 0) {
	  Alarm alarm = alarms;
	  alarms = alarms.next;
	  return alarm;
	}

	try {
	  wait(time);
	}
	catch (InterruptedException ignored) {
	}
      }
    }
  }

  public synchronized long getNextAlarmTime()
  {
    // 0 means empty, which cannot be told apart from a head alarm whose time is 0.
    if (alarms == null) return 0;
    else return alarms.time;
  }

  public synchronized boolean isEmpty()
  {
    return alarms == null;
  }

  public void run()
  {
    Alarm alarm;
    // Never ends on its own, since getNextAlarm never returns null. fire runs outside the lock, so
    // handlers may schedule again.
    while ((alarm = getNextAlarm()) != null) {
      alarm.fire();
    }
  }

  /**
    * A convenience method to schedule an alarm to go off some number
    * of milliseconds from now.
    */

  public void schedule(long delta, AlarmHandler handler)
  {
    schedule(new Alarm(System.currentTimeMillis() + delta, handler));
  }

  /**
    * A convenience method to schedule an alarm to go off some number
    * of milliseconds from now, along with a client-specified callback.
    */

  public void schedule(long delta, AlarmHandler handler, Object data)
  {
    schedule(new Alarm(System.currentTimeMillis() + delta, handler, data));
  }

  /**
    * Schedule an alarm to go off at a specified time, in milliseconds
    * since 00:00:00 on Jan 1, 1970. If an attempt is made to schedule
    * an alarm for a time that is already passed, the alarm will get
    * added to the list anyway. However, it will become immediately active
    * and will be sent out at the next opportunity.
    */

  public synchronized void schedule(Alarm alarm)
  {
    Alarm curr = alarms;

    // Only an alarm strictly earlier than the head goes in front. notify lets the sleeping thread
    // shorten its wait.
    if (curr == null || alarm.time < curr.time) {
      alarm.next = curr;
      alarms = alarm;
      notify();
    }
    else {
      Alarm next;
      // Skips over equal times, e.g. inserting 20 into 10,20,20 places it after the second 20.
      while ((next = curr.next) != null && alarm.time >= next.time) {
	curr = next;
      }
      curr.next = alarm;
      alarm.next = next;
    }
  }
}
