// Stand-in for the Google Mobile Ads API (the served play-services-ads versions lack the classes
// the AdMob provider uses). Every ad request for a non-empty ad unit fills; a shown full-screen ad
// runs its callbacks in order (showed, impression, paid event, reward for rewarded ads,
// dismissed) on the main thread, as the real SDK does.
package com.google.android.gms.ads;

public final class AdValue {
    /** The value is the network's estimate. */
    static final int PRECISION_ESTIMATED = 1;

    private final long valueMicros;
    private final String currencyCode;
    private final int precisionType;

    AdValue(long valueMicros, String currencyCode, int precisionType) {
        this.valueMicros = valueMicros;
        this.currencyCode = currencyCode;
        this.precisionType = precisionType;
    }

    public long getValueMicros() {
        return valueMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public int getPrecisionType() {
        return precisionType;
    }
}
