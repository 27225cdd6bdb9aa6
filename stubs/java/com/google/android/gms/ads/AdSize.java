// Stand-in for the Google Mobile Ads API (the served play-services-ads versions lack the classes
// the AdMob provider uses). Every ad request for a non-empty ad unit fills; a shown full-screen ad
// runs its callbacks in order (showed, impression, paid event, reward for rewarded ads,
// dismissed) on the main thread, as the real SDK does.
package com.google.android.gms.ads;

public final class AdSize {
    /** The screen's width by a height that suits it (50 dp here). */
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    final int widthDp;
    final int heightDp;

    public AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
