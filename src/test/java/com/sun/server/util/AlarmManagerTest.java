/*
 * Exercises the alarm scheduler in two ways. On its own daemon thread, alarms fire through a
 * handler in order of due time. Driven by hand, alarms are queued, cancelled and taken out by due
 * time, leaving future alarms pending.
 */
package com.sun.server.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class AlarmManagerTest {
    @Test
    void runningManagerFiresScheduledAlarmsInTimeOrder() throws Exception {
        AlarmManager am = new AlarmManager();
        ArrayBlockingQueue<Object> fired = new ArrayBlockingQueue<>(4);
        // The handler records each alarm's callback object, so the queue shows the order in which
        // alarms fired.
        AlarmHandler handler = alarm -> fired.add(alarm.getCallback());
        Thread t = new Thread(am);
        t.setDaemon(true);
        t.start();
        long start = System.currentTimeMillis();
        am.schedule(300, handler, "late");
        // This alarm is scheduled after the 300 ms one but is due sooner, so it must fire first.
        am.schedule(100, handler, "early");
        assertEquals("early", fired.poll(5, TimeUnit.SECONDS));
        assertEquals("late", fired.poll(5, TimeUnit.SECONDS));
        assertTrue(System.currentTimeMillis() - start >= 300);
        assertTrue(am.isEmpty());
    }

    @Test
    void scheduleCancelAndNextActiveAlarm() {
        AlarmManager am = new AlarmManager();
        AlarmHandler h = alarm -> { };
        // An alarm built from a bare number carries that number as its time. Times 10, 20 and 30
        // are long past, so these alarms are due at once, while the alarm set 60 s from now is
        // not.
        Alarm a = new Alarm(10, h), b = new Alarm(20, h), b2 = new Alarm(20, h), c = new Alarm(30, h);
        Alarm future = new Alarm(h);
        future.setTimeFromNow(60000);
        am.schedule(future);
        am.schedule(c);
        am.schedule(b);
        am.schedule(b2);
        am.schedule(a);
        am.cancel(c);
        am.cancel(new Alarm(h));        // not pending: ignored
        assertEquals(10, am.getNextAlarmTime());
        assertSame(a, am.getNextActiveAlarm());
        assertSame(b, am.getNextActiveAlarm());
        // Alarms with equal times come out in the order they were scheduled: b before b2.
        assertSame(b2, am.getNextActiveAlarm());
        assertNull(am.getNextActiveAlarm());   // only the future alarm is left
        assertFalse(am.isEmpty());
        am.cancelAll();
        assertTrue(am.isEmpty());
        // With nothing pending, the next alarm time reads 0.
        assertEquals(0, am.getNextAlarmTime());
    }
}
