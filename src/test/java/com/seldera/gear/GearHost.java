package com.seldera.gear;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

/** Test helper: does the host's part, a device with OpenGL ES 3.0 and a game surface that appears. */
public final class GearHost
{
    public static void reportGlEs3()
    {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = 0x30000;
        shadowOf(am).setDeviceConfigurationInfo(info);
    }

    public static <T extends Activity> ActivityController<T> start(Class<T> type)
    {
        reportGlEs3();
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        createSurface(GearActivity.getView(), 320, 480);
        return controller;
    }

    public static void createSurface(SurfaceView view, int width, int height)
    {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
    }

    /** The next alarm goes off: its broadcast reaches the receiver the manifest declares. */
    public static void fireNextAlarm(Context context)
    {
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idleUi();
    }

    /** Waits (five seconds at most) until this many notifications are posted, and returns them. */
    public static Notification[] awaitPosted(Context context, int count) throws InterruptedException
    {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (int i = 0; i < 500 && shadowOf(manager).size() != count; i++)
        {
            idleUi();
            Thread.sleep(10);
        }
        assertEquals(count, shadowOf(manager).size());
        return shadowOf(manager).getAllNotifications().toArray(new Notification[0]);
    }

    /** Waits (five seconds at most) until a message that matches is logged under the tag. */
    public static void awaitLog(String tag, Predicate<String> message) throws InterruptedException
    {
        for (int i = 0; i < 500; i++)
        {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) if (message.test(item.msg)) return;
            idleUi();
            Thread.sleep(10);
        }
        throw new AssertionError("nothing that matches was logged under " + tag + ": " + ShadowLog.getLogsForTag(tag).size() + " messages");
    }

    /** Runs what was posted to the UI thread. */
    public static void idleUi()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
