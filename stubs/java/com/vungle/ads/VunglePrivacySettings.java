// Stand-in for the Vungle (Liftoff) SDK's privacy settings (not served by the registries). It keeps the consent it is given; ads from
// this network reach the app through AdMob's mediation, which this stand-in doesn't serve.
package com.vungle.ads;

public final class VunglePrivacySettings {
    public static final VunglePrivacySettings INSTANCE = new VunglePrivacySettings();
    private static volatile String gdprStatus = "unknown";
    private static volatile String consentMessageVersion = "";

    private VunglePrivacySettings() {}

    public static void setGDPRStatus(boolean optedIn, String messageVersion) {
        gdprStatus = optedIn ? "opted_in" : "opted_out";
        consentMessageVersion = messageVersion;
    }

    public static String getGDPRStatus() {
        return gdprStatus;
    }
}
