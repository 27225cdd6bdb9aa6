/*
 * Drives MainActivity's notification and permission methods under Robolectric and reads the
 * results back through shadows of AlarmManager, NotificationManager and the started-activity
 * queue. The first test schedules, fires and cancels alarms and inspects the posted notification.
 * The second walks the enabled checks, the API 33 permission request followed by the settings
 * screen, and the push-token path into the engine.
 */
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

import com.obvovel.gcs.NotificationsUtils;
import com.seldera.gear.GearHost;

import engine.EngineCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationsAppTest
{
    @Test
    public void alarmsPostTheGamesNotifications() throws Exception
    {
        MainActivity activity = AppHost.start().get();
        // A delay of 0 schedules no alarm, which is why two calls leave a single scheduled alarm
        // below.
        activity.addNotification(0, "Never", "shown", "", "");
        activity.addNotification(3600, "Fuel", "Your tank is full", "logo", "fuel");
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // 3600 s is 3 600 000 ms after now, and the 2000 ms tolerance covers the time between
        // scheduling and this check.
        assertEquals(System.currentTimeMillis() + 3600_000, alarms.peekNextScheduledAlarm().triggerAtTime, 2000);
        GearHost.fireNextAlarm(activity);
        Notification fuel = GearHost.awaitPosted(activity, 1)[0];
        assertEquals("Fuel", fuel.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull("large icon from the drawable", fuel.getLargeIcon());

        activity.addNotification(60, "Later", "", "", "");
        // removeNotifications must drop the pending 60 s alarm as well as what is posted;
        // awaitPosted with 0 then expects nothing shown.
        activity.removeNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        GearHost.awaitPosted(activity, 0);
    }

    @Test
    public void notificationPermissionSettingsAndPushToken() throws Exception
    {
        MainActivity activity = AppHost.start().get();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertTrue(activity.areNotificationsEnabled());
        assertFalse(activity.askNotificationPermissionIfNeeded());
        // A channel with IMPORTANCE_NONE makes areNotificationsEnabled false, while
        // isPushNotificationsAllowed stays true until the manager-wide switch is turned off.
        manager.createNotificationChannel(new NotificationChannel("muted", "Muted", NotificationManager.IMPORTANCE_NONE));
        assertFalse("a blocked channel", activity.areNotificationsEnabled());
        assertTrue(activity.isPushNotificationsAllowed());
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(activity.isPushNotificationsAllowed());
        assertTrue(activity.askNotificationPermissionIfNeeded());

        // API 33+: asks for the permission once, then opens the settings once it is granted
        activity.OpenNotificationSettings();
        // Two calls before any permission result must queue only one activity start, so the second
        // poll below returns null.
        activity.OpenNotificationSettings();
        GearHost.idleUi();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull("asked once", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // After the grant and this result, with the activity's own request code, the next call
        // opens the app's notification settings instead of asking.
        activity.onRequestPermissionsResult(MainActivity.POST_NOTIFICATIONS_PERMISSION_RESPONSE,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        activity.OpenNotificationSettings();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.obvovel.flyingfever", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // a new push token reaches the engine, and its game services
        EngineCalls.clear();
        // The handler is built directly and given the token; it is expected to reach both the
        // activity's engine call and the game services' one, and to be kept on the activity.
        new RemoteNotificationsHandler().onNewToken("fcm-token-1");
        EngineCalls.await("engine: MainActivity.onRemoteNotificationTokenUpdated(\"fcm-token-1\")");
        EngineCalls.await("engine: Utils.SetRemoteNotificationToken(\"fcm-token-1\")");
        assertTrue(activity.hasRemoteNotificationsToken());
        assertEquals("fcm-token-1", activity.getRemoteNotificationsToken());

        // the game services' registration asks Firebase for a token: without Google Play it fails
        NotificationsUtils.OnCreate(activity);
        // OnCreate hands the activity to the game services before registering. awaitLog with a
        // predicate accepting any message waits for the first FF_FCM_Handler entry, which is read
        // at index 0.
        NotificationsUtils.RegisterForPushNotifications();
        GearHost.awaitLog("FF_FCM_Handler", message -> true);
        assertEquals("Fetching FCM registration token failed", ShadowLog.getLogsForTag("FF_FCM_Handler").get(0).msg);
    }
}
