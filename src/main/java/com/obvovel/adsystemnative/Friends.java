package com.obvovel.adsystemnative;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Forwards friend callbacks to the native object at ptr. Once Release sets the address to 0, every
 * callback returns without calling native code.
 */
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
    public void OnFriendsInviteFailed(int id)
    {
        if (_this == 0)
            return;

        nativeOnFriendsInviteFailed(_this, id);
    }

    @Override
    public void OnFriendsInviteResponseReceived(int id, @NonNull Map<String, com.obvovel.adsystem.Friends.EInviteStatus> response)
    {
        if (_this == 0)
            return;

        // Enum statuses become integer codes in a new map, since native code reads Map<String,
        // Integer>. An empty response gives an empty map.
        Map<String, Integer> statuses = new HashMap<>();
        for (Map.Entry<String, com.obvovel.adsystem.Friends.EInviteStatus> entry : response.entrySet())
            statuses.put(entry.getKey(), entry.getValue().asInt());
        nativeOnFriendsInviteResponseReceived(_this, id, statuses);
    }

    public native void nativeOnFriendsInviteResponseReceived(long _this, int id, Map<String, Integer> response);

    public native void nativeOnFriendsInviteFailed(long _this, int id);

    @Override
    public void OnFriendsProgressReceived(int id, @NonNull Map<String, byte[]> progresses)
    {
        if (_this == 0)
            return;

        // Progress byte arrays go to native code as they are, without copying.
        nativeOnFriendsProgressReceived(_this, id, progresses);
    }

    public native void nativeOnFriendsProgressReceived(long _this, int id, Map<String, byte[]> progresses);

    @Override
    public void OnFriendsProgressFailed(int id)
    {
        if (_this == 0)
            return;

        nativeOnFriendsProgressFailed(_this, id);
    }

    public native void nativeOnFriendsProgressFailed(long _this, int id);

    @Override
    public void OnFriendsChallengersReceived(int id, @NonNull String[] challengers)
    {
        if (_this == 0)
            return;

        nativeOnFriendsChallengersReceived(_this, id, challengers);
    }

    public native void nativeOnFriendsChallengersReceived(long _this, int id, String[] challengers);

    @Override
    public void OnFriendsChallengersFailed(int id)
    {
        if (_this == 0)
            return;

        nativeOnFriendsChallengersFailed(_this, id);
    }

    public native void nativeOnFriendsChallengersFailed(long _this, int id);

    private long _this;
}
