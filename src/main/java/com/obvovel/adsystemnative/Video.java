/*
 * Forwards ad video events from Java to a native object whose address is held in _this. Each
 * callback reads the address once, returns if it is zero, and otherwise passes the event, the
 * unit's category and the unit data map to the matching native method. A missing ad unit id is
 * sent as an empty category. Release sets the address to zero, after which all events are dropped.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.adunits.AdUnitId;

import java.util.Map;

@Keep
public class Video implements com.obvovel.adsystem.Video.IVideo {
    /**
     * Native object address; zero means there is no native target. Set by the constructor and
     * cleared by Release.
     */
    private long _this;
    private native void nativeOnVideoLoad(final long _this, final String category, final Map<String, String> adUnitData);
    private native void nativeOnVideoLoadFailed(final long _this, final String category, final Map<String, String> adUnitData);
    private native void nativeOnVideoOpen(final long _this, final String category, final Map<String, String> adUnitData);
    private native void nativeOnVideoOpenFailed(final long _this, final String category, final Map<String, String> adUnitData);
    private native void nativeOnVideoClose(final long _this, final String category, final Map<String, String> adUnitData);
    private native void nativeOnVideoReward(final long _this, final String rewardName, final int amount, final String category, final Map<String, String> adUnitData);
    private native void nativeOnAdRevenueEvent(final long _this, final int provider, final String category, final Map<String, String> adUnitData);
    private native void nativeOnVideoProviderInitialized(final long _this, final int providerId, final Map<String, String> adUnitData);
    private native void nativeOnVideoImpressionSuccess(final long _this, final int providerId, final String category, final Map<String, String> adUnitData);

    @Keep
    public Video(final long videoPtr) {
        _this = videoPtr;
    }

    @Keep
    public void Release() {
        _this = 0;
    }

    @Override
    public void OnVideoLoad(@NonNull Parameters.EProviders provider, AdUnitId adUnitId, @NonNull Map<String, String> adUnitData) {
        // The field is copied once so the zero check and the native call use the same value even
        // if Release runs in between.
        final long nativePtr = _this;
        if (nativePtr == 0) {
            return;
        }
        // A null id becomes an empty category rather than null.
        nativeOnVideoLoad(nativePtr, adUnitId != null ? adUnitId.GetCategory() : "", adUnitData);
    }

    @Override
    public void OnVideoLoadFailed(@NonNull Parameters.EProviders provider, AdUnitId adUnitId, @NonNull Map<String, String> adUnitData) {
        final long nativePtr = _this;
        if (nativePtr == 0) {
            return;
        }
        nativeOnVideoLoadFailed(nativePtr, adUnitId != null ? adUnitId.GetCategory() : "", adUnitData);
    }

    @Override
    public void OnVideoOpen(@NonNull Parameters.EProviders provider, AdUnitId adUnitId, @NonNull Map<String, String> adUnitData) {
        final long nativePtr = _this;
        if (nativePtr == 0) {
            return;
        }
        nativeOnVideoOpen(nativePtr, adUnitId != null ? adUnitId.GetCategory() : "", adUnitData);
    }

    @Override
    public void OnVideoOpenFailed(@NonNull Parameters.EProviders provider, AdUnitId adUnitId, @NonNull Map<String, String> adUnitData) {
        final long nativePtr = _this;
        if (nativePtr == 0) {
            return;
        }
        nativeOnVideoOpenFailed(nativePtr, adUnitId != null ? adUnitId.GetCategory() : "", adUnitData);
    }

    @Override
    public void OnVideoClose(@NonNull Parameters.EProviders provider, AdUnitId adUnitId, @NonNull Map<String, String> adUnitData) {
        final long nativePtr = _this;
        if (nativePtr == 0) {
            return;
        }
        nativeOnVideoClose(nativePtr, adUnitId != null ? adUnitId.GetCategory() : "", adUnitData);
    }

    @Override
    public void OnVideoReward(@NonNull Parameters.EProviders provider, String rewardName, int amount, AdUnitId adUnitId, @NonNull Map<String, String> adUnitData) {
        final long nativePtr = _this;
        if (nativePtr == 0) {
            return;
        }
        // Reward name and amount are passed through unchanged, ahead of the category.
        nativeOnVideoReward(nativePtr, rewardName, amount, adUnitId != null ? adUnitId.GetCategory() : "", adUnitData);
    }

    @Override
    public void OnVideoProviderInitialized(@NonNull Parameters.EProviders provider, @NonNull Map<String, String> adUnitData) {
        final long nativePtr = _this;
        if (nativePtr == 0) {
            return;
        }
        // This event has no ad unit, so only the provider, as an int, and the data map are sent.
        nativeOnVideoProviderInitialized(nativePtr, provider.asInt(), adUnitData);
    }

    @Override
    public void OnVideoImpressionSuccess(@NonNull Parameters.EProviders provider, AdUnitId adUnitId, @NonNull Map<String, String> adUnitData) {
        final long nativePtr = _this;
        if (nativePtr == 0) {
            return;
        }
        // Unlike load, open and close, the impression carries the provider id as well as the
        // category.
        nativeOnVideoImpressionSuccess(nativePtr, provider.asInt(), adUnitId != null ? adUnitId.GetCategory() : "", adUnitData);
    }

    @Override
    public void OnAdRevenueEvent(@NonNull Parameters.EProviders provider, AdUnitId adUnitId, @NonNull Map<String, String> adUnitData, @NonNull Map<String, Object> revenueData) {
        final long nativePtr = _this;
        if (nativePtr == 0) {
            return;
        }
        // revenueData is not forwarded; native code gets the provider, category and unit data
        // only.
        nativeOnAdRevenueEvent(nativePtr, provider.asInt(), adUnitId != null ? adUnitId.GetCategory() : "", adUnitData);
    }
}
