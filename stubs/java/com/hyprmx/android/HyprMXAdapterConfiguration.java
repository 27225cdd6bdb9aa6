// Stand-in for the HyprMX AdMob adapter's configuration (not served by the registries). It keeps the consent it is given; ads from
// this network reach the app through AdMob's mediation, which this stand-in doesn't serve.
package com.hyprmx.android;

public final class HyprMXAdapterConfiguration {
    public static final HyprMXAdapterConfiguration INSTANCE = new HyprMXAdapterConfiguration();
    private volatile Boolean hasUserConsent = null;

    private HyprMXAdapterConfiguration() {}

    public void setHasUserConsent(Boolean consent) {
        hasUserConsent = consent;
    }
}
