// Stand-in for the Google Mobile Ads API (the served play-services-ads versions lack the classes
// the AdMob provider uses). Every ad request for a non-empty ad unit fills; a shown full-screen ad
// runs its callbacks in order (showed, impression, paid event, reward for rewarded ads,
// dismissed) on the main thread, as the real SDK does.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public final class MobileAds {
    private static volatile boolean initialized = false;
    private static volatile boolean initializeCalled = false;
    private static volatile RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        initializeCalled = true;
        FullScreenAd.post(() -> {
            initialized = true;
            if (listener != null) listener.onInitializationComplete(getInitializationStatus());
        });
    }

    /** The AdMob network itself is the one adapter, ready once initialized. As in the SDK, asking before initialize throws. */
    public static InitializationStatus getInitializationStatus() {
        if (!initializeCalled) throw new IllegalStateException("MobileAds.initialize() must be called prior to getting initialization status.");
        final AdapterStatus.State state = initialized ? AdapterStatus.State.READY : AdapterStatus.State.NOT_READY;
        return () -> Collections.singletonMap(MobileAds.class.getName(), (AdapterStatus) () -> state);
    }

    public static String getVersion() {
        return "stand-in";
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }
}
