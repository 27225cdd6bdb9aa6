// Stand-in for the Pangle SDK's configuration (not served by the registries). It keeps the consent it is given; ads from
// this network reach the app through AdMob's mediation, which this stand-in doesn't serve.
package com.bytedance.sdk.openadsdk.api.init;

public final class PAGConfig {
    private static volatile Integer gdprConsent = null;

    private PAGConfig() {}

    public static void setGDPRConsent(int consent) {
        gdprConsent = consent;
    }

    public static Integer getGDPRConsent() {
        return gdprConsent;
    }
}
