package com.obvovel.flyingfever;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.obvovel.gcs.Utils;
import com.seldera.gear.GearHost;

import engine.EngineCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
/** The game services' local notifications in the app (a process of their own: they keep the first activity). */
public class LocalNotificationsTest
{
    /** The alarm goes off: its broadcast reaches the receiver the manifest declares. */
    private static void fireNextAlarm(MainActivity activity)
    {
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        GearHost.idleUi();
    }

    private static Notification[] awaitPosted(MainActivity activity, int count) throws InterruptedException
    {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        for (int i = 0; i < 500 && shadowOf(manager).size() != count; i++) { GearHost.idleUi(); Thread.sleep(10); }
        assertEquals(count, shadowOf(manager).size());
        return shadowOf(manager).getAllNotifications().toArray(new Notification[0]);
    }

    @Test
    public void localNotificationsOfTheGameServices() throws Exception
    {
        MainActivity activity = AppHost.start().get();
        Utils.ScheduleLocalNotification("{\"title\": \"Daily reward\", \"body\": \"Come back!\", \"action\": \"reward\","
                + " \"message\": \"day-3\", \"btns\": [], \"url\": \"logo\", \"layout_priority\": \"text\", \"hide_content_icon\": \"false\"}", 60);
        fireNextAlarm(activity);
        assertEquals("Daily reward", awaitPosted(activity, 1)[0].extras.getString(Notification.EXTRA_TITLE));

        // header and body without an image (in the same second it takes the place of the first)
        Utils.ScheduleLocalNotification("Hello", "World", "", 30, "user-1");
        fireNextAlarm(activity);
        for (int i = 0; i < 500 && !"Hello".equals(awaitPosted(activity, 1)[0].extras.getString(Notification.EXTRA_TITLE)); i++) Thread.sleep(10);
        assertEquals("World", awaitPosted(activity, 1)[0].extras.getString(Notification.EXTRA_TEXT));

        // with an image, the user info is kept for the game
        Utils.ScheduleLocalNotification("Hangar", "Upgrade ready", "logo", 30, "upgrade-5");
        fireNextAlarm(activity);
        awaitPosted(activity, 2);
        assertTrue(activity.getSharedPreferences("GCS::SHARED", 0).getString("NOTIFICATIONS", "").contains("\"message\":\"upgrade-5\""));

        Utils.ScheduleLocalNotification("Soon", "", "", 30, "");
        Utils.DismissAllLocalNotifications();
        assertTrue(shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        awaitPosted(activity, 0);
    }
}
