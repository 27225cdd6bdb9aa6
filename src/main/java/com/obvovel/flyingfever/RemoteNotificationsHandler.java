/*
 * Receives Firebase Cloud Messaging callbacks and keeps the device's registration token in a
 * static field that every instance shares. A token from onNewToken is stored, passed to the game
 * services utility and, if non-empty, handed to MainActivity on a later game-loop tick.
 * generateToken fetches the current token asynchronously and stores it the same way, but does not
 * announce it. Each incoming data message is copied into a Bundle and forwarded to
 * NotificationService.
 */
package com.obvovel.flyingfever;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.seldera.gear.GameLoop;
import com.obvovel.gcs.NotificationService;

import java.util.Map;

public class RemoteNotificationsHandler extends FirebaseMessagingService {
    private final String LOG_TAG = "FF_FCM_Handler";
    /**
     * Static, so getToken and hasToken on an instance built by FirebaseTokenRetriever see a token
     * that the system-created service instance wrote.
     */
    private static String token;

    public RemoteNotificationsHandler() {
    }

    public RemoteNotificationsHandler(Activity activity) {
    }

    @Override
    public void onNewToken(String token) {
        Log.d(LOG_TAG, "Refreshed token: " + token);

        RemoteNotificationsHandler.token = token;
        com.obvovel.gcs.Utils.SetRemoteNotificationToken(token);

        announceGeneratedRemoteNotificationsToken(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Bundle msg = new Bundle();

        // Only the data payload is copied, so any key read downstream must arrive as a data entry
        // rather than in the message's notification part.
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            msg.putString(entry.getKey(), entry.getValue());
        }

        try {
            NotificationService.onMessageReceived(msg, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void announceGeneratedRemoteNotificationsToken(String token) {
        if (token == null || token.isEmpty()) {
            return;
        }

        // Deferred through GameLoop.RunOnNextTick rather than called directly on the messaging
        // callback's thread.
        GameLoop.RunOnNextTick(() -> MainActivity.getInstance().onRemoteNotificationTokenUpdated(token));
    }

    public String getToken() {
        return token;
    }

    public boolean hasToken() {
        // True once onNewToken or a successful generateToken has stored a token, even an empty one
        // from onNewToken.
        return token != null;
    }

    public void generateToken() {
        try {
            // getToken completes later in the listener, so hasToken can still be false right after
            // generateToken returns.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.w(LOG_TAG, "Fetching FCM registration token failed", task.getException());
                                return;
                            }

                            // Get new FCM registration token
                            String deviceToken = task.getResult();
                            // Stored and handed to the game services. Unlike onNewToken, this
                            // result is not announced to MainActivity.
                            token = deviceToken;
                            com.obvovel.gcs.Utils.SetRemoteNotificationToken(deviceToken);
                        }
                    });
        }
        catch (Exception e) {

        }
    }
}
