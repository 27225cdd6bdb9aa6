package com.obvovel.flyingfever;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;

import com.obvovel.gcs.Utils;
import com.seldera.gear.GearHost;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
/** The game services' local notifications in the app (a process of their own: they keep the first activity). */
public class LocalNotificationsTest
{
    @Test
    public void localNotificationsOfTheGameServices() throws Exception
    {
        MainActivity activity = AppHost.start().get();
        Utils.ScheduleLocalNotification("{\"title\": \"Daily reward\", \"body\": \"Come back!\", \"action\": \"reward\","
                + " \"message\": \"day-3\", \"btns\": [], \"url\": \"logo\", \"layout_priority\": \"text\", \"hide_content_icon\": \"false\"}", 60);
        GearHost.fireNextAlarm(activity);
        assertEquals("Daily reward", GearHost.awaitPosted(activity, 1)[0].extras.getString(Notification.EXTRA_TITLE));

        // header and body without an image (the first is swiped away: in the same second the two
        // would share an id)
        activity.getSystemService(NotificationManager.class).cancelAll();
        Utils.ScheduleLocalNotification("Hello", "World", "", 30, "user-1");
        GearHost.fireNextAlarm(activity);
        Notification hello = GearHost.awaitPosted(activity, 1)[0];
        assertEquals("Hello", hello.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("World", hello.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("a tap hands the user info to the game", "user-1",
                shadowOf(hello.contentIntent).getSavedIntent().getBundleExtra("notification").getString("message"));

        // with an image, the user info is kept for the game
        Utils.ScheduleLocalNotification("Hangar", "Upgrade ready", "logo", 30, "upgrade-5");
        GearHost.fireNextAlarm(activity);
        GearHost.awaitPosted(activity, 2);
        assertTrue(activity.getSharedPreferences("GCS::SHARED", 0).getString("NOTIFICATIONS", "").contains("\"message\":\"upgrade-5\""));

        // a bundle without buttons is rejected, leaving a gap in the ids; dismissing finds every alarm
        Utils.ScheduleLocalNotification("{\"title\": \"Broken\"}", 30);
        Utils.ScheduleLocalNotification("Soon", "", "", 30, "");
        Utils.DismissAllLocalNotifications();
        assertTrue(shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        GearHost.awaitPosted(activity, 0);
    }
}
