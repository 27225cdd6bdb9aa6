/*
 * Robolectric tests that drive the notification and lifecycle entry points of Utils and
 * NotificationService as the engine and the system would, then check what reached the engine
 * through EngineCalls or what the NotificationManager shadow holds. Each test begins with
 * startServices, which tears down Utils state left by an earlier test, empties the recorded engine
 * calls and only then binds Utils to a fresh activity, so calls made during OnCreate stay
 * recorded. Notification buttons and swipes are replayed by handing the intent saved in a
 * PendingIntent straight to NotificationCloseReceiver. Waits for posted notifications go through
 * GearHost.awaitPosted, which idles the UI looper between polls.
 */
package com.obvovel.gcs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.seldera.gear.GearActivity;
import com.seldera.gear.GearHost;

import engine.EngineCalls;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes eraseColor and compress produce real pixels and real PNG bytes for
 * the image the service is given.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTest
{
    private static GearActivity startServices()
    {
        GearActivity activity = GearHost.start(GearActivity.class).get();
        Utils.OnDestroy(); // the activity of an earlier test
        // Clearing before OnCreate keeps the engine calls that OnCreate triggers, such as the
        // Utils.Init call the first test waits for.
        EngineCalls.clear();
        Utils.OnCreate(activity);
        return activity;
    }

    private static NotificationManager notifications(GearActivity activity)
    {
        return activity.getSystemService(NotificationManager.class);
    }

    private static void fire(GearActivity activity, PendingIntent pendingIntent)
    {
        // The receiver runs on the test thread with the saved intent, without the PendingIntent
        // being sent, so its effect can be awaited right afterwards.
        new NotificationCloseReceiver().onReceive(activity, shadowOf(pendingIntent).getSavedIntent());
    }

    @Test
    public void lifecycleHoldsDeepLinksAndReplaysNotificationActions() throws Exception
    {
        GearActivity activity = startServices();
        // Init is reported to the engine during OnCreate, and by then the notification channel
        // exists under its display name.
        EngineCalls.await("engine: Utils.Init(Activity)");
        assertEquals("Game news", notifications(activity).getNotificationChannel("gcs_notifications").getName());

        // A deep link that arrives before OnInit is held: the engine sees nothing until OnInit,
        // which forwards the exact URI string.
        Utils.OnNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("flyingfever://level/3")));
        assertEquals(0, EngineCalls.count("CheckDeepLinkUrl"));
        Utils.OnInit();
        EngineCalls.await("engine: Utils.CheckDeepLinkUrl(\"flyingfever://level/3\")");

        Bundle tapped = new Bundle();
        tapped.putString("message", "gift");
        tapped.putInt("id", 5);
        // A tap on a notification arrives as an intent whose action is the button id and whose
        // "notification" extra is the message bundle.
        Utils.OnNewIntent(new Intent("open_shop").putExtra("notification", tapped));
        Utils.CheckPushNotificationActions();
        // The expected text stops after the false flag, so the arguments that follow it are not
        // checked.
        EngineCalls.await("engine: Utils.OnPushNotificationAction(\"gift\", \"open_shop\", false, ");
        // A second check must deliver nothing: the stored action is used up by the first delivery.
        Utils.CheckPushNotificationActions();
        assertEquals("replayed once", 1, EngineCalls.count("OnPushNotificationAction"));

        // After OnDestroy the cache no longer keeps values, so loading gives the empty string.
        Utils.OnDestroy();
        Utils.SaveCache("key", "value");
        assertEquals("", Utils.LoadCache("key"));
    }

    @Test
    public void pushMessagesShowWithButtonsOrAreStored() throws Exception
    {
        GearActivity activity = startServices();
        // An 8 by 8 red PNG is served by a local FileServer, and the message's url field points at
        // it.
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        FileServer server = new FileServer();
        server.files.put("/sale.png", png.toByteArray());

        Bundle data = new Bundle();
        data.putString("title", "Sale");
        data.putString("body", "Half price");
        data.putString("message", "sale-7");
        data.putString("url", server.url("/sale.png"));
        data.putString("layout_priority", "auto");
        // Four buttons cover each kind: one with only a title, a snooze with a one-second delay,
        // one whose id is a URL and one whose id is an action name.
        data.putString("btns", "[{\"title\": \"Close\"}, {\"id\": \"snooze\", \"title\": \"Later\", \"delay\": 1},"
                + " {\"id\": \"https://example.com/sale\", \"title\": \"Open\"}, {\"id\": \"open_shop\", \"title\": \"Shop\"}]");
        NotificationService.onMessageReceived(data, activity);
        Notification shown = GearHost.awaitPosted(activity, 1)[0];
        assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("a short body with an image is a picture", Notification.BigPictureStyle.class.getName(), shown.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(4, shown.actions.length);
        // The URL button opens that URI as intent data, while the action button targets the game's
        // main activity, carrying the original data under "notification".
        Intent open = shadowOf(shown.actions[2].actionIntent).getSavedIntent();
        assertEquals(Uri.parse("https://example.com/sale"), open.getData());
        Intent shop = shadowOf(shown.actions[3].actionIntent).getSavedIntent();
        assertEquals("open_shop", shop.getAction());
        assertEquals("com.obvovel.flyingfever.MainActivity", shop.getComponent().getClassName());
        assertEquals("sale-7", shop.getBundleExtra("notification").getString("message"));

        // The first button's intent removes the notification, so zero stay posted.
        fire(activity, shown.actions[0].actionIntent); // close
        GearHost.awaitPosted(activity, 0);

        NotificationService.onMessageReceived(data, activity);
        // The snooze button removes the notification now and posts it again once the main looper's
        // clock has moved one second.
        fire(activity, GearHost.awaitPosted(activity, 1)[0].actions[1].actionIntent); // snooze for a second
        GearHost.awaitPosted(activity, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Sale", GearHost.awaitPosted(activity, 1)[0].extras.getString(Notification.EXTRA_TITLE));

        // Swiping the notification away goes through the delete intent and the same receiver.
        fire(activity, GearHost.awaitPosted(activity, 1)[0].deleteIntent); // swiped away
        GearHost.awaitPosted(activity, 0);

        // a message without title and body is kept for the game
        Bundle silent = new Bundle();
        silent.putString("message", "reward-1");
        silent.putString("action", "claim");
        // With neither title nor body nothing is posted; the message's fields are appended as a
        // JSON array under "NOTIFICATIONS" in shared preferences.
        NotificationService.onMessageReceived(silent, activity);
        assertEquals("[{\"message\":\"reward-1\",\"action\":\"claim\"}]",
                activity.getSharedPreferences("GCS::SHARED", 0).getString("NOTIFICATIONS", null));
    }

    @Test
    public void eachNotificationKeepsItsOwnTapAndButtons() throws Exception
    {
        GearActivity activity = startServices();
        // Each message gets its own action, so a tap carrying the wrong bundle would show up as a
        // mismatch below.
        String[] messages = {"fuel-full-1", "league-silver-3"};
        for (String message : messages)
        {
            Bundle data = new Bundle();
            data.putString("title", message);
            data.putString("body", "Tap to play");
            data.putString("message", message);
            data.putString("action", "open_" + message);
            data.putString("btns", "[{\"title\": \"Close\"}, {\"id\": \"open_shop\", \"title\": \"Shop\"}]");
            NotificationService.onMessageReceived(data, activity);
            // notifications of one second share an id: the next one comes in the next second
            for (long second = System.currentTimeMillis() / 1000; second == System.currentTimeMillis() / 1000; ) Thread.sleep(10);
        }
        // The title equals the message, which lets each notification be matched with the bundle in
        // its content intent and in its Shop button.
        for (Notification shown : GearHost.awaitPosted(activity, 2))
        {
            String message = shown.extras.getString(Notification.EXTRA_TITLE);
            assertEquals(message, shadowOf(shown.contentIntent).getSavedIntent().getBundleExtra("notification").getString("message"));
            assertEquals(message, shadowOf(shown.actions[1].actionIntent).getSavedIntent().getBundleExtra("notification").getString("message"));
            // Neither notification's close or delete PendingIntent may be cancelled by the
            // creation of the other's.
            assertFalse(shadowOf(shown.actions[0].actionIntent).isCanceled());
            assertFalse(shadowOf(shown.deleteIntent).isCanceled());
        }
    }

    @Test
    public void layoutFollowsBodyLengthAndImage()
    {
        Bitmap image = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // With an image, a body of 9 characters within the limit of 13 gives PICTURE; the
        // 21-character body gives TEXT, and no image gives TEXT whatever the length.
        assertEquals(NotificationService.LayoutType.PICTURE, NotificationService.LayoutType.pickType("Sale now!", image, 13));
        assertEquals(NotificationService.LayoutType.TEXT, NotificationService.LayoutType.pickType("Sale now, half price!", image, 13));
        assertEquals(NotificationService.LayoutType.TEXT, NotificationService.LayoutType.pickType("Hi", null, 13));
        // thirteen family emoji are thirteen characters
        assertEquals(NotificationService.LayoutType.PICTURE, NotificationService.LayoutType.pickType(
                "\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67".repeat(13), image, 13));
        // Unknown layout names parse to null, and matching ignores case.
        assertNull(NotificationService.LayoutType.parse("poster"));
        assertEquals(NotificationService.LayoutType.AUTO, NotificationService.LayoutType.parse("Auto"));
    }
}
