/*
 * Sets the contract for video providers: listener registration, player id changes, the list of
 * unit ids a provider handles, whether it is initialized for videos, loading, showing and
 * availability per unit, and each unit's reward currency and amount, with a service name for
 * identification.
 */
package com.obvovel.adsystem.modulesservices;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvovel.adsystem.Video;
import com.obvovel.adsystem.adunits.AdUnitId;

import java.util.List;

/** What a provider serving the Video module does; a null unit id means any of its units. */
public interface IVideoService {
    void VideoAddListener(@NonNull Video.IVideo listener);
    void VideoRemoveListener(@NonNull Video.IVideo listener);
    void VideoOnPlayerIdChanged(@Nullable String playerId);
    @NonNull String GetServiceName();
    void SetVideoUnitIds(@NonNull List<AdUnitId> videoIds);
    boolean IsInitializedForVideos();
    void VideoLoad(@Nullable AdUnitId adUnitId);
    boolean VideoShow(@Nullable AdUnitId adUnitId);
    boolean VideoAvailable(@Nullable AdUnitId adUnitId);
    @Nullable String GetRewardCurrency(@Nullable AdUnitId adUnitId);
    float GetRewardAmount(@Nullable AdUnitId adUnitId);
}
