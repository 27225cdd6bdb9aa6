/*
 * Relays communicator events (response received, response failure, device id loaded) to a native
 * object whose pointer is given at construction; Release sets that pointer to zero, after which
 * all three callbacks do nothing.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;

@Keep
public class Communicator implements com.obvovel.adsystem.Communicator.ICommunicator
{
    @Keep
    public Communicator(long ptr)
    {
        _this = ptr;
    }

    /**
     * Kept through code shrinking so it stays reachable by name; clearing the pointer keeps later
     * callbacks from handing it to native code.
     */
    @Keep
    public void Release()
    {
        _this = 0;
    }

    @Override
    public void OnCommunicatorResponseReceived()
    {
        if (_this == 0)
            return;

        nativeOnCommunicatorResponseReceived(_this);
    }

    private native void nativeOnCommunicatorResponseReceived(long _this);

    @Override
    public void OnCommunicatorResponseReceiveFailed()
    {
        if (_this == 0)
            return;

        nativeOnCommunicatorResponseReceiveFailed(_this);
    }

    private native void nativeOnCommunicatorResponseReceiveFailed(long _this);

    @Override
    public void OnCommunicatorDeviceIdLoaded()
    {
        if (_this == 0)
            return;

        nativeOnCommunicatorDeviceIdLoaded(_this);
    }

    private native void nativeOnCommunicatorDeviceIdLoaded(long _this);

    private long _this;
}
