/*
 * Checks the path from a task to its posted reminder. Opening the Tasks tab schedules an alarm for
 * the seeded task, and firing that alarm's pending intent makes the app post a notification on its
 * channel. The alarm is picked out by the id extra of the intent it carries, which is the task's
 * document id.
 */
package com.mivedor.quinceanera.planner.organizer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.Timestamp;
import com.mivedor.quinceanera.planner.organizer.Tabs.Tabs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

/** A task's reminder, scheduled by the Tasks tab, is posted when its alarm goes off. */
public class NotificationTest extends AppTest {

    @Test
    public void aScheduledTaskReminderIsPosted() throws Exception {
        seedEvent();
        loginAs(3);
        // Due three days ahead, so its reminder lies in the future.
        event().collection("tasks").document("t1").set(map("title", "Book the hall", "date", new Timestamp(new Date(System.currentTimeMillis() + 3 * DAY)), "categoryId", "c1", "status", "undone"));
        Tabs tabs = launch(Tabs.class, null);
        tabs.bottomNavigation.setSelectedItemId(R.id.tasks);
        idle(500);
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm reminder = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("t1".equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("id"))) reminder = alarm;
        }
        // If no alarm carried t1, reminder is still null and this call fails the test; sending the
        // pending intent does what the alarm would do when it goes off.
        reminder.operation.send();
        idle(100);
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Task", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("\ud83d\uddd3 Book the hall", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("com.mivedor.quinceanera.channelId", posted.getChannelId());
    }
}
