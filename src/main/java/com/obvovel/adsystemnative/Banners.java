/*
 * Forwards banner callbacks to a native object whose pointer is given at construction. Each
 * callback passes that pointer and the provider, as an int, to a native method. Once Release has
 * run, every callback returns early without calling native code.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.obvovel.adsystem.Parameters;

@Keep
public class Banners implements com.obvovel.adsystem.Banners.IBanners
{
    @Keep
    public Banners(long ptr)
    {
        // Pointer to the native counterpart; zero means released, so callbacks skip the native
        // call.
        _this = ptr;
    }

    @Keep
    public void Release()
    {
        _this = 0;
    }

    @Override
    public void OnBannersOpen(@NonNull Parameters.EProviders provider)
    {
        if (_this == 0)
            return;

        // The provider enum crosses the native boundary as its asInt value.
        nativeOnBannersOpen(_this, provider.asInt());
    }

    private native void nativeOnBannersOpen(long _this, int provider);

    @Override
    public void OnBannersClose(@NonNull Parameters.EProviders provider)
    {
        if (_this == 0)
            return;

        nativeOnBannersClose(_this, provider.asInt());
    }

    private native void nativeOnBannersClose(long _this, int provider);

    @Override
    public void OnBannersLoaded(@NonNull Parameters.EProviders provider)
    {
        if (_this == 0)
            return;

        nativeOnBannersLoaded(_this, provider.asInt());
    }

    private native void nativeOnBannersLoaded(long _this, int provider);

    @Override
    public void OnBannersLoadFailed(@NonNull Parameters.EProviders provider)
    {
        if (_this == 0)
            return;

        nativeOnBannersLoadFailed(_this, provider.asInt());
    }

    private native void nativeOnBannersLoadFailed(long _this, int provider);

    private long _this;
}
