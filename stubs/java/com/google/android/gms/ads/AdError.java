// Stand-in for the Google Mobile Ads API (the served play-services-ads versions lack the classes
// the AdMob provider uses). Every ad request for a non-empty ad unit fills; a shown full-screen ad
// runs its callbacks in order (showed, impression, paid event, reward for rewarded ads,
// dismissed) on the main thread, as the real SDK does.
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public AdError getCause() {
        return null;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
