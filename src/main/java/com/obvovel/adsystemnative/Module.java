/*
 * Extends the shared Module base so a native object receives its lifecycle and refresh hooks:
 * start, refresh results and failures, cache restores and language changes each forward to a
 * native method with the stored pointer. Building the refresh query lets native code add to the
 * given JSONObject, which is then returned. Release runs the base release before clearing the
 * pointer.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import org.json.JSONObject;

@Keep
public final class Module extends com.obvovel.adsystem.Module
{
    @Keep
    @SuppressWarnings("unused")
    public Module(long ptr, com.obvovel.adsystem.Communicator communicator, String name) {
        // Java requires the base constructor first; the communicator and name go to it and only
        // the pointer is kept here.
        super(communicator, name);

        _this = ptr;
    }

    @Override
    @Keep
    public void Release() {
        super.Release();

        _this = 0;
    }

    @Override
    public void Start() {
        if (_this == 0)
            return;

        nativeStart(_this);
    }

    public native void nativeStart(long _this);

    @Override
    public void Refresh(int requestId, @NonNull JSONObject root) {
        if (_this == 0)
            return;

        nativeRefresh(_this, requestId, root);
    }

    public native void nativeRefresh(long _this, int requestId, JSONObject root);

    @Override
    public void RefreshFailed(int requestId) {
        if (_this == 0)
            return;

        nativeRefreshFailed(_this, requestId);
    }

    public native void nativeRefreshFailed(long _this, int requestId);

    @Override
    public void RefreshFromCache(@NonNull JSONObject root, long savedOn, long savedUptime) {
        if (_this == 0)
            return;

        nativeRefreshFromCache(_this, root, savedOn, savedUptime);
    }

    public native void nativeRefreshFromCache(long _this, JSONObject root, long savedOn, long savedUptime);

    @Override
    public void OnLanguageChanged(@NonNull String language) {
        if (_this == 0)
            return;

        nativeOnLanguageChanged(_this, language);
    }

    public native void nativeOnLanguageChanged(long _this, String language);

    @Override
    @NonNull
    @SuppressWarnings("deprecation")
    public JSONObject BuildRefreshQuery(int requestId, @NonNull JSONObject query, boolean isExtended) {
        // With the pointer cleared, the query is returned unchanged rather than failing.
        if (_this == 0)
            return query;

        // The native call returns nothing, so any changes reach the caller only by modifying this
        // same query object in place.
        nativeBuildRefreshQuery(_this, requestId, query, isExtended);
        return query;
    }

    public native void nativeBuildRefreshQuery(long _this, int requestId, @NonNull JSONObject query, boolean isExtended);

    private long _this;
}
