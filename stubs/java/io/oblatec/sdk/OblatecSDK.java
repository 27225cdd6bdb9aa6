// Stand-in for the Oblatec ad SDK's public API (not served by the registries): audio icon ads
// that fill as soon as the SDK is initialized; a shown ad reports its show, impression, reward
// (rewarded placements) and close, in that order, on the main thread.
package io.oblatec.sdk;

import android.app.Activity;

import io.oblatec.sdk.common.LogLevel;
import io.oblatec.sdk.common.SdkInitializationListener;

public final class OblatecSDK {
    private static volatile boolean initialized = false;
    private static volatile String publisherUserId = null;
    private static SdkInitializationListener initializationListener = null;

    private OblatecSDK() {}

    public static void setLogLevel(LogLevel level) {
    }

    public static void setOnInitializationListener(SdkInitializationListener listener) {
        initializationListener = listener;
    }

    public static void initialize(Activity activity, String appKey) {
        AdUnit.post(() -> {
            if (appKey == null || appKey.isEmpty()) {
                if (initializationListener != null) initializationListener.onInitializationFailed(1, "No app key");
                return;
            }
            initialized = true;
            if (initializationListener != null) initializationListener.onInitializationFinished();
            AdUnit.fillAll();
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setPublisherUserID(String id) {
        publisherUserId = id;
    }

    public static String getPublisherUserID() {
        return publisherUserId;
    }

    public static void onResume() {
    }

    public static void onPause() {
    }
}
