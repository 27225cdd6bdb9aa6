package com.obvovel.gcs;

import android.annotation.SuppressLint;
import android.app.Activity;

import androidx.annotation.NonNull;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The account screens' link to the app: the activity and the Google server client id they sign in
 * with, and the handlers that live as long as their activity does.
 */
public class ObvovelIdViews {

    /** An activity that hosts the account screens while it is registered. */
    public interface LifetimeHandler {
    }

    @SuppressLint("StaticFieldLeak")
    private static Activity activity;
    private static String serverClientId;
    private static final Set<LifetimeHandler> handlers = new CopyOnWriteArraySet<>();

    public static void init(@NonNull Activity activity, @NonNull String serverClientId) {
        ObvovelIdViews.activity = activity;
        ObvovelIdViews.serverClientId = serverClientId;
    }

    public static void registerLifetimeHandler(@NonNull LifetimeHandler handler) {
        handlers.add(handler);
    }

    public static void unregisterLifetimeHandler(@NonNull LifetimeHandler handler) {
        handlers.remove(handler);
        if (handler == activity) {
            activity = null;
        }
    }
}
