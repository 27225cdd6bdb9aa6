// Stand-in for the Google Mobile Ads API (the served play-services-ads versions lack the classes
// the AdMob provider uses). Every ad request for a non-empty ad unit fills; a shown full-screen ad
// runs its callbacks in order (showed, impression, paid event, reward for rewarded ads,
// dismissed) on the main thread, as the real SDK does.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public final class InterstitialAd extends FullScreenAd {
    private InterstitialAd() {}

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        load(adUnitId, new InterstitialAd(), callback::onAdLoaded, callback::onAdFailedToLoad);
    }

    public void show(Activity activity) {
        present(activity, null);
    }
}
