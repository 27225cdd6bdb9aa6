// Stand-in for the Pangle SDK's constants (not served by the registries). It keeps the consent it is given; ads from
// this network reach the app through AdMob's mediation, which this stand-in doesn't serve.
package com.bytedance.sdk.openadsdk.api;

public final class PAGConstant {
    private PAGConstant() {}

    public static final class PAGGDPRConsentType {
        public static final int PAG_GDPR_CONSENT_TYPE_NO_CONSENT = 0;
        public static final int PAG_GDPR_CONSENT_TYPE_CONSENT = 1;

        private PAGGDPRConsentType() {}
    }
}
