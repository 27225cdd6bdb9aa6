// Stand-in for the AdMob InMobi adapter's consent (not served by the registries). It keeps the consent it is given; ads from
// this network reach the app through AdMob's mediation, which this stand-in doesn't serve.
package com.google.ads.mediation.inmobi;

import org.json.JSONObject;

public final class InMobiConsent {
    private static JSONObject consentObj = new JSONObject();

    private InMobiConsent() {}

    public static void updateGDPRConsent(JSONObject consent) {
        consentObj = consent;
    }

    static JSONObject getConsentObj() {
        return consentObj;
    }
}
