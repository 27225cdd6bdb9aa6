/*
 * Passes DLC list events and per-file update events to a native object identified by the pointer
 * given at construction. Per-file callbacks carry an integer file id, and the start, progress,
 * complete, canceled, failed and up-to-date notices are forwarded with their arguments unchanged,
 * except the error enum, which becomes an int. After Release zeroes the pointer, every callback
 * returns without reaching native code.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public class DLC implements com.obvovel.adsystem.DLC.IDLC
{
    @Keep
    public DLC(long ptr)
    {
        _this = ptr;
    }

    @Keep
    public void Release()
    {
        _this = 0;
    }

    @Override
    public void OnDlcListUpdated()
    {
        if (_this == 0)
            return;

        nativeOnDlcListUpdated(_this);
    }

    private native void nativeOnDlcListUpdated(long _this);

    @Override
    public void OnDlcListLoadedFromCache()
    {
        if (_this == 0)
            return;

        nativeOnDlcListLoadedFromCache(_this);
    }

    private native void nativeOnDlcListLoadedFromCache(long _this);

    @Override
    public void OnDlcFileUpdateStart(int id, long size)
    {
        if (_this == 0)
            return;

        // size is passed through as a long, so file sizes above the int range are kept intact.
        nativeOnDlcFileUpdateStart(_this, id, size);
    }

    private native void nativeOnDlcFileUpdateStart(long _this, int id, long size);

    @Override
    public void OnDlcFileUpdateProgress(int id, long value, long maxValue)
    {
        if (_this == 0)
            return;

        // value and maxValue go through as given; no ratio is computed here, so 512 of 2048
        // arrives as those two numbers, not as a quarter.
        nativeOnDlcFileUpdateProgress(_this, id, value, maxValue);
    }

    private native void nativeOnDlcFileUpdateProgress(long _this, int id, long value, long maxValue);

    @Override
    public void OnDlcFileUpdateComplete(int id, @NonNull String path)
    {
        if (_this == 0)
            return;

        nativeOnDlcFileUpdateComplete(_this, id, path);
    }

    private native void nativeOnDlcFileUpdateComplete(long _this, int id, String path);

    @Override
    public void OnDlcFileUpdateCanceled(int id)
    {
        if (_this == 0)
            return;

        nativeOnDlcFileUpdateCanceled(_this, id);
    }

    private native void nativeOnDlcFileUpdateCanceled(long _this, int id);

    @Override
    public void OnDlcFileUpdateFailed(int id, @NonNull com.obvovel.adsystem.DLC.EDlcError error)
    {
        if (_this == 0)
            return;

        // The error enum crosses as its asInt value, matching the int parameter of the native
        // method.
        nativeOnDlcFileUpdateFailed(_this, id, error.asInt());
    }

    private native void nativeOnDlcFileUpdateFailed(long _this, int id, int error);

    @Override
    public void OnDlcFileUpdateUpToDate(int id)
    {
        if (_this == 0)
            return;

        nativeOnDlcFileUpdateUpToDate(_this, id);
    }

    private native void nativeOnDlcFileUpdateUpToDate(long _this, int id);

    @Override
    public void OnDlcIsFileUpToDate(int id, boolean isUpToDate)
    {
        if (_this == 0)
            return;

        nativeOnDlcIsFileUpToDate(_this, id, isUpToDate);
    }

    private native void nativeOnDlcIsFileUpToDate(long _this, int id, boolean isUpToDate);

    /**
     * Native pointer; zero after Release, which turns each callback into a no-op.
     */
    private long _this;
}
