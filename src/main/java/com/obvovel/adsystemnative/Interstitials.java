/*
 * Forwards interstitial load start, completion, failure, show and hide events to a native object,
 * each tagged with the ad provider converted to its int value. The pointer supplied by the
 * constructor is kept in one field, and Release resets it to zero so that later events are dropped
 * instead of reaching native code.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.obvovel.adsystem.Parameters;

@Keep
public class Interstitials implements com.obvovel.adsystem.Interstitials.IInterstitials
{
    @Keep
    public Interstitials(long ptr)
    {
        _this = ptr;
    }

    @Keep
    public void Release()
    {
        _this = 0;
    }

    @Override
    public void OnInterstitialsLoadStarted(@NonNull Parameters.EProviders provider)
    {
        // The pointer cleared by Release must never be handed to native code, so each callback
        // tests it first.
        if (_this == 0)
            return;

        nativeOnInterstitialsLoadStarted(_this, provider.asInt());
    }

    private native void nativeOnInterstitialsLoadStarted(long _this, int provider);

    @Override
    public void OnInterstitialsLoadCompleted(@NonNull Parameters.EProviders provider)
    {
        if (_this == 0)
            return;

        nativeOnInterstitialsLoadCompleted(_this, provider.asInt());
    }

    private native void nativeOnInterstitialsLoadCompleted(long _this, int provider);

    @Override
    public void OnInterstitialsLoadFailed(@NonNull Parameters.EProviders provider)
    {
        if (_this == 0)
            return;

        nativeOnInterstitialsLoadFailed(_this, provider.asInt());
    }

    private native void nativeOnInterstitialsLoadFailed(long _this, int provider);

    @Override
    public void OnInterstitialsShow(@NonNull Parameters.EProviders provider)
    {
        if (_this == 0)
            return;

        nativeOnInterstitialsShow(_this, provider.asInt());
    }

    private native void nativeOnInterstitialsShow(long _this, int provider);

    @Override
    public void OnInterstitialsHide(@NonNull Parameters.EProviders provider)
    {
        if (_this == 0)
            return;

        nativeOnInterstitialsHide(_this, provider.asInt());
    }

    private native void nativeOnInterstitialsHide(long _this, int provider);

    /**
     * Native pointer set once in the constructor; only Release changes it.
     */
    private long _this;
}
