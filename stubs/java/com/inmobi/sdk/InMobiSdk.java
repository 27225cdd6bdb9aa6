// Stand-in for the InMobi SDK (not served by the registries). It keeps the consent it is given; ads from
// this network reach the app through AdMob's mediation, which this stand-in doesn't serve.
package com.inmobi.sdk;

public final class InMobiSdk {
    public static final InMobiSdk INSTANCE = new InMobiSdk();
    /** Consent keys of the consent object. */
    public static final String IM_GDPR_CONSENT_AVAILABLE = "gdpr_consent_available";
    public static final String IM_GDPR_CONSENT_GDPR_APPLIES = "gdpr";

    private InMobiSdk() {}
}
