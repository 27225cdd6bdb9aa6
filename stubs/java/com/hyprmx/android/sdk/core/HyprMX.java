// Stand-in for the HyprMX SDK (not served by the registries). It keeps the consent it is given; ads from
// this network reach the app through AdMob's mediation, which this stand-in doesn't serve.
package com.hyprmx.android.sdk.core;

public final class HyprMX {
    public static final HyprMX INSTANCE = new HyprMX();

    private HyprMX() {}
}
