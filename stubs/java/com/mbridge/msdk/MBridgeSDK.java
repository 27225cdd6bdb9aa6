// Stand-in for the Mintegral SDK (not served by the registries). It keeps the consent it is given; ads from
// this network reach the app through AdMob's mediation, which this stand-in doesn't serve.
package com.mbridge.msdk;

import android.content.Context;

public final class MBridgeSDK {
    private volatile int consentStatus = MBridgeConstans.IS_SWITCH_OFF;

    public void setConsentStatus(Context context, int status) {
        consentStatus = status;
    }

    public boolean getConsentStatus(Context context) {
        return consentStatus == MBridgeConstans.IS_SWITCH_ON;
    }
}
