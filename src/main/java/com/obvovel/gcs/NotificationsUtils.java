/*
 * Keeps one activity, set by OnCreate, and uses it in RegisterForPushNotifications to create a
 * FirebaseTokenRetriever by reflection and invoke its Request(Activity) method. Calling
 * RegisterForPushNotifications before OnCreate only logs a warning.
 */
package com.obvovel.gcs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import java.lang.reflect.Method;

public class NotificationsUtils {
    private static final String TAG = "GCSNotificationsUtils";

    @SuppressLint("StaticFieldLeak")
    private static Activity activity;

    /**
     * Only the first activity is kept; later calls, including from a recreated activity, are
     * ignored with a warning.
     */
    public static void OnCreate(@NonNull Activity activity) {
        if (NotificationsUtils.activity != null) {
            Log.w(TAG, "OnCreate already called.");
            return;
        }
        NotificationsUtils.activity = activity;
    }

    public static void RegisterForPushNotifications() {
        if (NotificationsUtils.activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.NotificationsUtils.OnCreate(this); in OnCreate activity method first.");

        } else {
            Log.d(TAG, "RegisterForPushNotifications");
            try {
                Log.d(TAG, "RegisterForPushNotifications try firebase");
                Log.d(TAG, "RegisterForPushNotifications got FirebaseTokenRetriever");
                // Any failure in creating the retriever or invoking Request is logged and
                // swallowed.
                Object firebaseTokenRetriever = FirebaseTokenRetriever.class.newInstance();
                Method request = FirebaseTokenRetriever.class.getMethod("Request", Activity.class);
                request.invoke(firebaseTokenRetriever, NotificationsUtils.activity);

            } catch (Exception ex1) {
                Log.d(TAG, "RegisterForPushNotifications try firebase failed: " + ex1.toString());
                ex1.printStackTrace();
                return;
            }
        }
    }
}
