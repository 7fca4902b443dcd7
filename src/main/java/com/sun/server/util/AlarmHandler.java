package com.sun.server.util;

/**
 * Receives the alarms an AlarmManager fires. handleAlarm runs on the thread
 * executing AlarmManager.run; the alarm is already unlinked, so the handler
 * may set a new time and schedule it again.
 */
public interface AlarmHandler
{
  public void handleAlarm(Alarm alarm);
}
