// Stand-in for the Unity Ads SDK (not served by the registries). It keeps the consent it is given; ads from
// this network reach the app through AdMob's mediation, which this stand-in doesn't serve.
package com.unity3d.ads;

public final class UnityAds {
    public static final UnityAds INSTANCE = new UnityAds();

    private UnityAds() {}
}
