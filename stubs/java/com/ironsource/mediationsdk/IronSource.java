// Stand-in for the ironSource mediation SDK (not served with the lifecycle calls the AdMob provider makes). It
// follows whether the app is in the foreground; ads from this network reach the app through AdMob's mediation,
// which this stand-in doesn't serve.
package com.ironsource.mediationsdk;

import android.app.Activity;

public final class IronSource {
    private static volatile boolean resumed = false;

    private IronSource() {}

    public static void onResume(Activity activity) {
        resumed = true;
    }

    public static void onPause(Activity activity) {
        resumed = false;
    }
}
