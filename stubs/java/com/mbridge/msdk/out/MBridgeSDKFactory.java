// Stand-in for the Mintegral SDK's factory (not served by the registries). It keeps the consent it is given; ads from
// this network reach the app through AdMob's mediation, which this stand-in doesn't serve.
package com.mbridge.msdk.out;

import com.mbridge.msdk.MBridgeSDK;

public final class MBridgeSDKFactory {
    private static final MBridgeSDK sdk = new MBridgeSDK();

    private MBridgeSDKFactory() {}

    public static MBridgeSDK getMBridgeSDK() {
        return sdk;
    }
}
