// Stand-in for the Google Mobile Ads API (the served play-services-ads versions lack the classes
// the AdMob provider uses). Every ad request for a non-empty ad unit fills; a shown full-screen ad
// runs its callbacks in order (showed, impression, paid event, reward for rewarded ads,
// dismissed) on the main thread, as the real SDK does.
package com.google.android.gms.ads;

public final class AdapterResponseInfo {
    private final String adSourceName;
    private final String adSourceId;

    AdapterResponseInfo(String adSourceName, String adSourceId) {
        this.adSourceName = adSourceName;
        this.adSourceId = adSourceId;
    }

    public String getAdSourceName() {
        return adSourceName;
    }

    public String getAdSourceId() {
        return adSourceId;
    }

    /** The ad source's settings for this ad unit, as JSON. */
    public String getCredentials() {
        return "{}";
    }

    public AdError getAdError() {
        return null;
    }
}
