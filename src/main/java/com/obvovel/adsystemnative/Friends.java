/*
 * Forwards friend invite, progress and challenger results, and their failures, to a native object
 * through the pointer given at construction. Each callback passes its taskId unchanged; only the
 * invite response is reshaped, turning its status enums into Integers before the native call.
 * After Release sets the pointer to zero, every callback returns early.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

@Keep
public class Friends implements com.obvovel.adsystem.Friends.IFriends
{
    @Keep
    public Friends(long ptr)
    {
        _this = ptr;
    }

    @Keep
    public void Release()
    {
        _this = 0;
    }

    @Override
    public void OnFriendsInviteFailed(int taskId)
    {
        if (_this == 0)
            return;

        nativeOnFriendsInviteFailed(_this, taskId);
    }

    @Override
    public void OnFriendsInviteResponseReceived(int taskId, @NonNull Map<String, com.obvovel.adsystem.Friends.EInviteStatus> response)
    {
        if (_this == 0)
            return;

        // Builds a fresh map with the same keys and each status's asInt value; the caller's map is
        // left untouched, and an empty response yields an empty map that is still forwarded.
        Map<String, Integer> statuses = new HashMap<>();
        for (Map.Entry<String, com.obvovel.adsystem.Friends.EInviteStatus> entry : response.entrySet())
            statuses.put(entry.getKey(), entry.getValue().asInt());
        nativeOnFriendsInviteResponseReceived(_this, taskId, statuses);
    }

    public native void nativeOnFriendsInviteResponseReceived(long _this, int taskId, Map<String, Integer> response);

    public native void nativeOnFriendsInviteFailed(long _this, int taskId);

    @Override
    public void OnFriendsProgressReceived(int taskId, @NonNull Map<String, byte[]> progresses)
    {
        if (_this == 0)
            return;

        // The per-key byte arrays are passed as the same map object, with no copying or conversion
        // here.
        nativeOnFriendsProgressReceived(_this, taskId, progresses);
    }

    public native void nativeOnFriendsProgressReceived(long _this, int taskId, Map<String, byte[]> progresses);

    @Override
    public void OnFriendsProgressFailed(int taskId)
    {
        if (_this == 0)
            return;

        nativeOnFriendsProgressFailed(_this, taskId);
    }

    public native void nativeOnFriendsProgressFailed(long _this, int taskId);

    @Override
    public void OnFriendsChallengersReceived(int taskId, @NonNull String[] challengers)
    {
        if (_this == 0)
            return;

        nativeOnFriendsChallengersReceived(_this, taskId, challengers);
    }

    public native void nativeOnFriendsChallengersReceived(long _this, int taskId, String[] challengers);

    @Override
    public void OnFriendsChallengersFailed(int taskId)
    {
        if (_this == 0)
            return;

        nativeOnFriendsChallengersFailed(_this, taskId);
    }

    public native void nativeOnFriendsChallengersFailed(long _this, int taskId);

    /**
     * Native pointer; zero once Release has run.
     */
    private long _this;
}
