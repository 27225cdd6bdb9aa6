/*
 * Bridges the Obvovel interstitial's events to a native object addressed by the pointer given at
 * construction. Two parallel sets of callbacks exist, a standard one and a Custom one, each
 * covering show, close, button press, button error, reload and removal, each routed to its own
 * native method. Button, error and remove-reason enums cross as ints, and a ready image is
 * flattened to its raw pixel bytes. Release zeroes the pointer, after which every callback returns
 * early.
 */
package com.obvovel.adsystemnative;

import android.graphics.Bitmap;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

@Keep
public class ObvovelInterstitial implements com.obvovel.adsystem.ObvovelInterstitial.IObvovelInterstitial
{
    @Keep
    public ObvovelInterstitial(long ptr)
    {
        _this = ptr;
    }

    @Keep
    public void Release()
    {
        _this = 0;
    }

    @Override
    public void OnObvovelInterstitialShow()
    {
        if (_this == 0)
            return;

        nativeOnObvovelInterstitialShow(_this);
    }

    private native void nativeOnObvovelInterstitialShow(long _this);

    @Override
    public void OnObvovelInterstitialClose(@NonNull com.obvovel.adsystem.ObvovelInterstitial.EButton button)
    {
        if (_this == 0)
            return;

        // The button enum is sent as its asInt value; the native side receives only that integer.
        nativeOnObvovelInterstitialClose(_this, button.asInt());
    }

    private native void nativeOnObvovelInterstitialClose(long _this, int button);

    @Override
    public void OnObvovelInterstitialButtonPress(@NonNull com.obvovel.adsystem.ObvovelInterstitial.EButton button)
    {
        if (_this == 0)
            return;

        nativeOnObvovelInterstitialButtonPress(_this, button.asInt());
    }

    private native void nativeOnObvovelInterstitialButtonPress(long _this, int button);

    @Override
    public void OnObvovelInterstitialButtonWithError(@NonNull com.obvovel.adsystem.ObvovelInterstitial.EButton button, @NonNull com.obvovel.adsystem.ObvovelInterstitial.EInterstitialError error)
    {
        if (_this == 0)
            return;

        // Both the button and the error enum are converted, in that order, to match the native
        // signature.
        nativeOnObvovelInterstitialButtonWithError(_this, button.asInt(), error.asInt());
    }

    private native void nativeOnObvovelInterstitialButtonWithError(long _this, int button, int error);

    @Override
    public void OnObvovelInterstitialReloaded()
    {
        if (_this == 0)
            return;

        nativeOnObvovelInterstitialReloaded(_this);
    }

    private native void nativeOnObvovelInterstitialReloaded(long _this);

    @Override
    public void OnObvovelInterstitialRemoved(@NonNull com.obvovel.adsystem.ObvovelInterstitial.ERemoveReason reason)
    {
        if (_this == 0)
            return;

        nativeOnObvovelInterstitialRemoved(_this, reason.asInt());
    }

    private native void nativeOnObvovelInterstitialRemoved(long _this, int reason);

    @Override
    public void OnObvovelInterstitialImageBitmapReady(Bitmap bitmap, int width, int height) {
        if (_this == 0)
            return;

        // A null bitmap is still forwarded, as a null array alongside the given width and height.
        if (bitmap == null)
            nativeOnObvovelInterstitialImageBitmapReady(_this, null, width, height);
        else
        {
            // ByteBuffer.allocate gives a heap buffer backed by an array, which array() below
            // needs; its size is getByteCount, for example 4 bytes per pixel times 100 by 50
            // pixels, 20000 bytes, for an ARGB_8888 bitmap.
            ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
            // Copies the raw pixels in the bitmap's own config and row layout, without conversion;
            // the buffer's position advances, but array() ignores position and returns the whole
            // backing array.
            bitmap.copyPixelsToBuffer(buffer);
            // width and height come from the caller, not from the bitmap, so they are sent as
            // given even if they differ from the bitmap's own dimensions.
            nativeOnObvovelInterstitialImageBitmapReady(_this, buffer.array(), width, height);
        }
    }

    private native void nativeOnObvovelInterstitialImageBitmapReady(long _this, byte [] bitmap, int width, int height);

    /**
     * From here the Custom callbacks mirror the standard ones above, converting arguments the same
     * way but calling separate native methods.
     */
    @Override
    public void OnObvovelInterstitialCustomShow()
    {
        if (_this == 0)
            return;

        nativeOnObvovelInterstitialCustomShow(_this);
    }

    private native void nativeOnObvovelInterstitialCustomShow(long _this);

    @Override
    public void OnObvovelInterstitialCustomClose(@NonNull com.obvovel.adsystem.ObvovelInterstitial.EButton button)
    {
        if (_this == 0)
            return;

        nativeOnObvovelInterstitialCustomClose(_this, button.asInt());
    }

    private native void nativeOnObvovelInterstitialCustomClose(long _this, int button);

    @Override
    public void OnObvovelInterstitialCustomButtonPress(@NonNull com.obvovel.adsystem.ObvovelInterstitial.EButton button)
    {
        if (_this == 0)
            return;

        nativeOnObvovelInterstitialCustomButtonPress(_this, button.asInt());
    }

    private native void nativeOnObvovelInterstitialCustomButtonPress(long _this, int button);

    @Override
    public void OnObvovelInterstitialCustomButtonWithError(@NonNull com.obvovel.adsystem.ObvovelInterstitial.EButton button, @NonNull com.obvovel.adsystem.ObvovelInterstitial.EInterstitialError error)
    {
        if (_this == 0)
            return;

        nativeOnObvovelInterstitialCustomButtonWithError(_this, button.asInt(), error.asInt());
    }

    private native void nativeOnObvovelInterstitialCustomButtonWithError(long _this, int button, int error);

    @Override
    public void OnObvovelInterstitialCustomReloaded()
    {
        if (_this == 0)
            return;

        nativeOnObvovelInterstitialCustomReloaded(_this);
    }

    private native void nativeOnObvovelInterstitialCustomReloaded(long _this);

    @Override
    public void OnObvovelInterstitialCustomRemoved(@NonNull com.obvovel.adsystem.ObvovelInterstitial.ERemoveReason reason)
    {
        if (_this == 0)
            return;

        nativeOnObvovelInterstitialCustomRemoved(_this, reason.asInt());
    }

    private native void nativeOnObvovelInterstitialCustomRemoved(long _this, int reason);

    /**
     * Native pointer; Release sets it to zero, and every callback in both sets checks it before
     * any native call.
     */
    private long _this;
}
