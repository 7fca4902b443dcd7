package com.sun.server.util;

public class AlarmTest implements AlarmHandler {
  AlarmManager am;

  AlarmTest()
  {
    am = new AlarmManager();
    // The manager thread starts before anything is scheduled; schedule's notify wakes it.
    new Thread(am).start();

    Alarm alarm = new Alarm(this);
    alarm.setTimeFromNow(5000);
    am.schedule(alarm);
  }

  public void handleAlarm(Alarm alarm)
  {
    long time = System.currentTimeMillis();
    System.out.println("Wake up! " + (new java.util.Date(time)).toString());


    // schedule future wakeup:

    // note that setting the time will begin counting up *now*, not from
    // when the alarm was actually set ...so if we want the timer to continue
    // to go off at even time intervals, it needs to consider how much time
    // has expired since it was supposed to go off.

    alarm.setTimeFromNow(5000);
    // Re-adding is allowed because the manager already unlinked this alarm. Each period is 5000 ms
    // plus the handler's own delay.
    am.schedule(alarm);
  }

  public static void main(String[] args)
  {
    AlarmTest t = new AlarmTest();
  }

}
