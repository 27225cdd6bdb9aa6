/*
 * Starts an asynchronous fetch of the Firebase messaging token through
 * RemoteNotificationsHandler.generateToken, and only logs when the Firebase classes cannot be
 * loaded at runtime.
 */
package com.obvovel.gcs;

import android.app.Activity;
import android.util.Log;

import com.obvovel.flyingfever.RemoteNotificationsHandler;

public class FirebaseTokenRetriever {
    private static final String TAG = "GCSFirebaseTokenRtv";

    public void Request(Activity activity) {
        try {
            RemoteNotificationsHandler firebaseNotificationsTokenProvider = new RemoteNotificationsHandler(activity);
            firebaseNotificationsTokenProvider.generateToken();
        } catch (NoClassDefFoundError e) {
            // The Firebase implementation is not available
            Log.e(TAG,"RegisterForPushNotifications \u0435rror: " + e);
            e.printStackTrace();
        }
    }
}
