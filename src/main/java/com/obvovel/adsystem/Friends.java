package com.obvovel.adsystem;

import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * <b>Friends</b> is a wrapper for setting some specific strings,
 * used by AdSystem server to send correct notifications.
 */
@Keep
public class Friends extends Module {

    /*
     * Callbacks for <b>Friends</b> module.
     */
    @Keep
    public interface IFriends {
        /*
         * Called when progress of the specified friends is received.
         * @param taskId The identifier of the corresponding <b>Friends.RequestFriendsProgress()</b> call.
         * @param progress Received progress (fbid in keys and progress values in data).
         */
        @Keep
        void OnFriendsProgressReceived(int taskId, @NonNull Map<String, byte[]> progress);

        /*
         * Called if getting friend's progress failed.
         * @param taskId The identifier of the corresponding <b>Friends.RequestFriendsProgress()</b> call.
         */
        @Keep
        void OnFriendsProgressFailed(int taskId);

        /*
         * Called when friends to invite response is received.
         * @param taskId The identifier of the corresponding <b>Friends.InviteFriends()</b> call.
         * @param statuses The statuses of invite response (fbid in keys and invite statuses in status values).
         */
        @Keep
        void OnFriendsInviteResponseReceived(int taskId, @NonNull Map<String, EInviteStatus> statuses);

        /*
         * Called when inviting friends has failed.
         * @param taskId The identifier of the corresponding <b>Friends.InviteFriends()</b> call.
         */
        @Keep
        void OnFriendsInviteFailed(int taskId);

        /*
         * Called when challengers of some user have been received.
         * @param taskId The identifier of the corresponding <b>Friends.GetChallengers()</b> call.
         * @param challengers The received challengers.
         */
        @Keep
        void OnFriendsChallengersReceived(int taskId, @NonNull String[] challengers);

        /*
         * Called when getting challengers has failed.
         * @param taskId The identifier of the corresponding <b>Friends.GetChallengers()</b> call.
         */
        @Keep
        void OnFriendsChallengersFailed(int taskId);
    }

    /*
     * Possible invite statuses.
     */
    @Keep
    public enum EInviteStatus {
        OK(0),
        ALREADY_INVITED(1),
        SELF(2),
        DUPLICATE(3),
        UNKNOWN_ERROR(4);

        private final int value;

        EInviteStatus(int valueIn) {
            value = valueIn;
        }

        public int asInt() {
            return value;
        }
    }

    // Tag for logging.
    @NonNull
    private static final String TAG = "AdSystem: Friends";
    // Invite statuses by server response value.
    @NonNull
    private static final HashMap<String, EInviteStatus> inviteStates = new HashMap<>();

    static {
        // Keys are the raw status strings from the server's "Status" object. They are matched
        // exactly and are case-sensitive.
        inviteStates.put("ok", EInviteStatus.OK);
        inviteStates.put("invited", EInviteStatus.ALREADY_INVITED);
        inviteStates.put("self", EInviteStatus.SELF);
        inviteStates.put("duplicate", EInviteStatus.DUPLICATE);
    }

    // Single request limit.
    public static final int MAX_FRIENDS = 50;

    // Listener.
    @Nullable
    final IFriends listener;
    // Registered ids.
    @NonNull
    private final SparseArray<String> userIds = new SparseArray<>();
    // Progress, which is sent in the next request.
    @Nullable
    private byte[] progress = null;
    // Progress, which was sent in the active request.
    @Nullable
    private byte[] updatingProgress = null;
    // Active request id.
    private int updatingProgressId = 0;
    // Task counter.
    private int nextTaskId = 0;

    /*
     * Constructor.
     * @param communicatorIn Connection handler.
     * @param listenerIn <b>Friends</b> callbacks.
     */
    @Keep
    public Friends(@NonNull Communicator communicatorIn, @Nullable IFriends listenerIn) {
        super(communicatorIn, "Friends");
        listener = listenerIn;
        PostInit();
    }

    /*
     * Binds this module to the provided id.
     * @param id Slot to bind the id to.
     * @param fbid Id for client.
     */
    @Keep
    public void SetId(final int id, @NonNull final String fbid) {
        // A slot holds one id; binding again to the same slot replaces the previous fbid.
        userIds.put(id, fbid);
    }

    /*
     * Unbinds this module to the provided id.
     * @param id The id to remove.
     */
    @Keep
    public void UnsetId(int id) {
        userIds.remove(id);
    }

    /*
     * Sends friends invites.
     * @param inviterId Inviting id.
     * @param friends Friends to invite.
     * @param pointsType Points for the invite.
     * @return The task id, which may be processed in <b>Friends.IFriends.OnFriendsInviteResponseReceived()</b>
     * and <b>Friends.IFriends.OnFriendsInviteFailed()</b>.
     */
    @Keep
    public int InviteFriends(int inviterId, @NonNull final String[] friends, final int pointsType) {
        // Looks up the slot given by inviterId. If nothing is bound there, no request is queued
        // and no callback ever fires for this call.
        final String id = userIds.get(inviterId);
        if (id == null) {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                Log.e(TAG, "Cannot invite friends: not logged in.");
            }
            return 0;
        }
        // Pre-increment starts task ids at 1, so the 0 returned when no id is bound is never a
        // real task id.
        final int taskId = ++nextTaskId;
        // The request runs on the communicator queue with no delay. Results reach the listener
        // only through GetAdSystem().AddCallback, never directly from this thread.
        Communicator().PushTask(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject query = new JSONObject();
                    query.put("cm", "invite");
                    query.put("fbid", id);
                    query.put("fbtarget", new JSONArray(Arrays.asList(friends)));
                    // The points type is sent as a decimal string, e.g. 3 becomes "3".
                    query.put("ptype", pointsType + "");
                    final String response = Connection().SyncRequest(new Request.Data(query));
                    if (response == null) {
                        GetAdSystem().AddCallback(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.OnFriendsInviteFailed(taskId);
                                }
                            }
                        });
                        return;
                    }
                    JSONObject data = Utils.JSONParse(response);
                    // An unparsable body and a body without a "Status" object both count as
                    // failure, just like no response at all.
                    JSONObject requestState = data != null ? data.optJSONObject("Status") : null;
                    if (requestState == null) {
                        GetAdSystem().AddCallback(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.OnFriendsInviteFailed(taskId);
                                }
                            }
                        });
                        return;
                    }
                    Iterator<String> keys = requestState.keys();
                    final Map<String, EInviteStatus> states = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String stateValue = requestState.optString(key);
                        // Any server value not in inviteStates becomes UNKNOWN_ERROR, so every key
                        // under "Status" appears in the reported map.
                        EInviteStatus state = inviteStates.get(stateValue);
                        if (state == null) {
                            state = EInviteStatus.UNKNOWN_ERROR;
                        }
                        states.put(key, state);
                    }
                    GetAdSystem().AddCallback(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.OnFriendsInviteResponseReceived(taskId, states);
                            }
                        }
                    });
                } catch (Throwable e) {
                    if (Communicator().LogLevelEnabled(Parameters.ELogLevels.DETAILED)) {
                        Log.d(TAG, "Exception while performing task!");
                        e.printStackTrace();
                    }
                }
            }
        }, 0);
        return taskId;
    }

    /*
     * Sends current progress with the next queries.
     * @param progressIn Current progress.
     */
    @Keep
    public void SetProgress(@NonNull byte[] progressIn) {
        // Only the latest array is kept. It is stored without copying and is picked up by the next
        // BuildRefreshQuery, so later changes to the caller's array before then are sent.
        progress = progressIn;
    }

    /*
     * Requests progress of the provided friends.
     * @param friends Friends to get progress of.
     * @return The task id, which may be processed in <b>Friends.IFriends.OnFriendsProgressReceived()</b>
     * and <b>Friends.IFriends.OnFriendsProgressFailed()</b>.
     */
    @Keep
    public int RequestFriendsProgress(@NonNull final String[] friends) {
        final int taskId = ++nextTaskId;
        Communicator().PushTask(new Runnable() {
            @Override
            public void run() {
                Map<String, byte[]> result = new HashMap<>();
                // Friends are sent in chunks of at most MAX_FRIENDS, e.g. 120 ids become requests
                // of 50, 50 and 20. An empty array sends nothing and reports an empty map as
                // success.
                for (int idx = 0; idx < friends.length; idx += MAX_FRIENDS) {
                    int next = Math.min(idx + MAX_FRIENDS, friends.length);
                    String[] part = Arrays.copyOfRange(friends, idx, next);
                    JSONObject query = new JSONObject();
                    Utils.JSONPut(query, "cm", "fp");
                    Utils.JSONPut(query, "fbtarget", new JSONArray(Arrays.asList(part)));
                    String response = Connection().SyncRequest(new Request.Data(query));
                    // A failure in any chunk fails the whole task, and results from earlier chunks
                    // are discarded.
                    if (response == null) {
                        GetAdSystem().AddCallback(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.OnFriendsProgressFailed(taskId);
                                }
                            }
                        });
                        return;
                    }
                    JSONObject data = Utils.JSONParse(response);
                    if (data == null) {
                        GetAdSystem().AddCallback(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.OnFriendsProgressFailed(taskId);
                                }
                            }
                        });
                        return;
                    }
                    // Results from all chunks are merged into one map; a key returned twice keeps
                    // the later chunk's value.
                    Iterator<String> keys = data.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String progressIn = data.optString(key);
                        byte[] progressData;
                        try {
                            // A value that is not valid Base64 is reported as an empty array
                            // rather than dropped, so the key is still present.
                            progressData = Base64.decode(progressIn);
                        } catch (Base64DecoderException e) {
                            progressData = new byte[0];
                        }
                        result.put(key, progressData);
                    }
                }
                GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.OnFriendsProgressReceived(taskId, result);
                        }
                    }
                });
            }
        }, 0);
        return taskId;
    }

    /*
     * Requests the challengers of the provided inviting id.
     * @return The task id, which may be processed in <b>Friends.IFriends.OnFriendsChallengersReceived()</b>
     * and <b>Friends.IFriends.OnFriendsChallengersFailed()</b>.
     */
    @Keep
    public int GetChallengers() {
        // Challengers are always requested for the id bound to slot 0, whatever other slots hold.
        final String id = userIds.get(0);
        if (id == null) {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                Log.e(TAG, "Cannot get challengers: not logged in.");
            }
            return 0;
        }
        final int taskId = ++nextTaskId;
        Communicator().PushTask(new Runnable() {
            @Override
            public void run() {
                JSONObject query = new JSONObject();
                Utils.JSONPut(query, "cm", "pl");
                Utils.JSONPut(query, "fbid", id);
                String response = Connection().SyncRequest(new Request.Data(query));
                if (response == null) {
                    GetAdSystem().AddCallback(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.OnFriendsChallengersFailed(taskId);
                            }
                        }
                    });
                    return;
                }
                JSONArray data = Utils.JSONParseArray(response);
                if (data == null) {
                    GetAdSystem().AddCallback(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.OnFriendsChallengersFailed(taskId);
                            }
                        }
                    });
                    return;
                }
                List<String> challengers = new ArrayList<>();
                for (int idx = 0; idx < data.length(); ++idx) {
                    challengers.add(data.optString(idx));
                }
                final String[] result = challengers.toArray(new String[challengers.size()]);
                GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.OnFriendsChallengersReceived(taskId, result);
                        }
                    }
                });
            }
        }, 0);
        return taskId;
    }

    @Override
    public void Refresh(int requestId, @NonNull JSONObject data) {
        synchronized (this) {
            // Request id 0 is never matched, so a refresh without a real request cannot clear the
            // in-flight progress. On success the uploaded progress is dropped for good.
            if (requestId != 0 && requestId == updatingProgressId) {
                updatingProgress = null;
                updatingProgressId = 0;
            }
        }
    }

    @Override
    public void RefreshFailed(int requestId) {
        synchronized (this) {
            // On failure the in-flight progress is restored for resending, but only if SetProgress
            // has not supplied newer data meanwhile. With nothing in flight, updatingProgress is
            // null and this changes nothing.
            if (requestId == updatingProgressId) {
                if (progress == null) {
                    progress = updatingProgress;
                }
                updatingProgress = null;
                updatingProgressId = 0;
            }
        }
    }

    @Override
    @NonNull
    public JSONObject BuildRefreshQuery(int requestId, @NonNull JSONObject query, boolean isExtended) {
        byte[] progressToSend = null;
        synchronized (this) {
            // At most one progress upload is in flight. Progress moves from progress to
            // updatingProgress so Refresh or RefreshFailed can settle it by request id. Without
            // any bound id, nothing is sent and progress waits.
            if (updatingProgress == null && progress != null && userIds.size() > 0) {
                updatingProgress = progress;
                progressToSend = progress;
                progress = null;
                updatingProgressId = requestId;
            }
        }
        // One bound id is sent as a plain string and several as an array in slot order. With none,
        // the "fbid" key is omitted.
        if (userIds.size() == 1) {
            Utils.JSONPut(query, "fbid", userIds.valueAt(0));
        } else if (userIds.size() > 1) {
            JSONArray array = new JSONArray();
            for (int idx = 0; idx < userIds.size(); ++idx) {
                array.put(userIds.valueAt(idx));
            }
            Utils.JSONPut(query, "fbid", array);
        }
        if (progressToSend != null) {
            // Progress bytes travel Base64-encoded, the same encoding decoded in
            // RequestFriendsProgress.
            Utils.JSONPut(query, "progress", Base64.encode(progressToSend));
        }
        return query;
    }
}
