/*
 * Handles the intents from a posted notification's close and snooze actions and its swipe-away,
 * and records notification messages for the game. onReceive always cancels the notification named
 * by the bundle it carries. For a snooze it schedules, on the main looper, a new thread that
 * passes the saved data back through NotificationService.onMessageReceived once the stored delay
 * is over. handleNotificationContent appends one JSON entry per message to an array kept as a
 * string in NotificationService's shared preferences, so entries build up across calls.
 */
package com.obvovel.gcs;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the close and snooze buttons and the swipe-away of the notifications that
 * NotificationService posts. Close removes the notification; snooze removes it and posts the
 * same data again after the button's delay, in seconds.
 */
public class NotificationCloseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // An intent without the notification bundle is ignored entirely: nothing is cancelled and
        // nothing is reposted.
        Bundle notification = intent.getBundleExtra(NotificationService.INTENT_NOTIFICATION);
        if (notification == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notification.getInt(NotificationService.INTENT_NOTIFICATION_ID));

        // Snooze needs both the snooze action and the original data; without the data the
        // notification is only removed, as on close.
        final Bundle data = notification.getBundle(NotificationService.INTENT_BUNDLE);
        if (NotificationService.ACTION_SNOOZE.equals(intent.getAction()) && data != null) {
            // The application context is used because the delayed task runs after onReceive has
            // returned.
            final Context appContext = context.getApplicationContext();
            // The delay is stored under the snooze action's own key, in seconds, and becomes
            // milliseconds below: 300 gives 300000 ms, and a missing value gives 0, so the repost
            // comes on the next main-loop turn.
            long delaySeconds = notification.getLong(NotificationService.ACTION_SNOOZE, 0);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Off the main thread: an image may be downloaded.
                    new Thread(() -> NotificationService.onMessageReceived(data, appContext)).start();
                }
            }, delaySeconds * 1000);
        }
    }

    /**
     * Adds a notification's message to the list that Utils.CheckPushNotificationActions replays
     * to the game.
     */
    public static void handleNotificationContent(Context context, String category, String message, long timestampSeconds, boolean isLocal) {
        // A null message stores nothing and leaves the saved list as it was.
        if (message == null) {
            return;
        }
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(NotificationService.PREFERENCES_NAME, Context.MODE_PRIVATE);
        JSONArray notifications;
        try {
            // A missing value parses as the empty array "[]".
            notifications = new JSONArray(preferences.getString(NotificationService.PREFERENCES_NOTIFICATION_KEY, "[]"));
        } catch (Exception e) {
            // Unreadable stored text is replaced by an empty array, so the earlier entries are
            // dropped at the next write below.
            notifications = new JSONArray();
        }
        try {
            JSONObject entry = new JSONObject();
            entry.put(NotificationService.JSON_KEY_MESSAGE, message);
            entry.put(NotificationService.JSON_KEY_ACTION, category);
            entry.put(NotificationService.JSON_KEY_LOCAL, isLocal);
            entry.put("timestamp", timestampSeconds);
            notifications.put(entry);
            // The whole array, old entries plus this one, is written back as a single string.
            preferences.edit().putString(NotificationService.PREFERENCES_NOTIFICATION_KEY, notifications.toString()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
