/*
 * Keeps a single AdSystem object that forwards Android activity lifecycle calls, activity results
 * and ID updates to listeners held by weak references. It also defers or immediately runs
 * callbacks, and passes incoming deep links to Adjust. The constructor publishes the object in the
 * static instance field, so the static On* forwarders notify no one until an AdSystem has been
 * created. Runtime permission requests go through a lazily built PermissionRequest. On API 23 and
 * above that object serialises requests, optionally shows the app's explanation dialog, and uses a
 * headless retained fragment to ask the system and report each result back.
 */
package com.obvovel.adsystem;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustDeeplink;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;

import org.junit.Assert;

/**
 * Most state here is per object, but the static instance field makes the last constructed AdSystem
 * the one used by the static lifecycle methods, GetInstance and the permission classes.
 */
public class AdSystem {

    //ATTRIBUTES

    public static final int EXECUTE_CALLBACK_NONE = 0;
    /**
     * A callbacksCount of EXECUTE_CALLBACK_NONE makes AddCallback run callbacks at once with no
     * queue. EXECUTE_CALLBACK_ALL makes ExecuteCallbacks drain every queued callback. Any other
     * value caps how many run per ExecuteCallbacks call.
     */
    public static final int EXECUTE_CALLBACK_ALL = -1;

    /**
     * Assigned in the constructor, so each new AdSystem replaces the one before it for all static
     * access.
     */
    @Nullable
    static AdSystem instance = null;

    /**
     * Held strongly for the object's lifetime; permission checks, fragment creation and the
     * debuggable flag all read it.
     */
    @NonNull
    private final Activity activity;

    @Nullable
    private LinearLayout bannersLayout = null;
    @Nullable
    private RelativeLayout rootView = null;

    /**
     * Null exactly when callbacksCount is EXECUTE_CALLBACK_NONE. Access is synchronised on the
     * queue itself, so callbacks may be added from any thread.
     */
    @Nullable
    private final Queue<Runnable> callbacksQueue;
    private final int callbacksCount;
    /**
     * Remembered so that a listener added after the ID arrived is still told about it in
     * AddListener.
     */
    private boolean advertisingIDReceived = false;

    /**
     * WeakReference does not override equals, so adding the same listener twice stores two
     * entries, and each one is notified.
     */
    @NonNull
    private final Set<WeakReference<IAdSystemNotification>> listeners = new HashSet<>();

    @Nullable
    private PermissionDialogListener permissionDialogListener = null;

    /**
     * Volatile because the setters and getters may run on different threads; the setters notify
     * listeners on the setting thread.
     */
    @Nullable
    private volatile String playerId = null;
    @Nullable
    private volatile String remotePushNotifToken = null;

    //CONSTR

    public enum EMarket {
        GOOGLE,
        AMAZON
    }

    private Communicator communicator = null;

    private Privacy privacy = null;

    /**
     * With skipCommInit set, privacy stays null and Device.Init is not called until InitDevice
     * runs.
     */
    private AdSystem(@NonNull Activity activity, @Nullable PermissionDialogListener permissionDialogListener, @NonNull EMarket market, int callbacksCount, boolean skipCommInit) {
        this.permissionDialogListener = permissionDialogListener;
        this.callbacksCount = callbacksCount;
        this.activity = activity;

        // Published before Provider.RegisterDefault and Device.Init, so GetInstance already
        // returns this object during those calls.
        instance = this;

        if (!skipCommInit) {
            privacy = new Privacy();
        }

        // Only the deferred modes need a queue; AddCallback and ExecuteCallbacks check
        // callbacksCount before touching it.
        callbacksQueue = (callbacksCount != EXECUTE_CALLBACK_NONE)? new LinkedList<Runnable>(): null;

        Provider.RegisterDefault();

        if (!skipCommInit) {
            // The Runnable sets advertisingIDReceived and notifies listeners once Device reports
            // the advertising ID.
            Device.Init(this,activity, market, new Runnable() {
                @Override
                public void run() {
                    OnAdvertisingIdReceived();
                }
            });
        }
    }

    /**
     * Completes the setup skipped by skipCommInit. It works on the static instance rather than
     * this object and always uses the GOOGLE market.
     */
    public void InitDevice() {
        privacy = new Privacy();
        Device.Init(instance,instance.activity,EMarket.GOOGLE, new Runnable() {
            @Override
            public void run() {
                instance.OnAdvertisingIdReceived();
            }
        });
    }

    public static AdSystem CreateAdSystemInstance(
            @NonNull Activity act,
            @Nullable PermissionDialogListener permissionDialogListener,
            EMarket market,
            int callbacksCount,
            boolean skipCommInit) {
        return new AdSystem(act, permissionDialogListener, market, callbacksCount, skipCommInit);
    }

    @NonNull
    public static AdSystem CreateAdSystemInstance(
            @NonNull Activity act,
            @NonNull EMarket market,
            int callbacksCount,
            boolean skipCommInit) {
        return new AdSystem(act, null, market, callbacksCount, skipCommInit);
    }

    public static boolean IsCreated() {
        return instance != null;
    }

    /**
     * Listeners are notified first. The launching intent's data URI is then handed to Adjust
     * whether or not an AdSystem exists.
     */
    public static void OnCreate(Activity act, Bundle savedInstance) {
        if (instance != null) {
            instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
                @Override
                public void simplePerform(IAdSystemNotification listener) {
                    listener.OnCreate();
                }
            });
        }

        Intent intent = act.getIntent();
        if (intent != null) {
            Uri data = intent.getData();
            Context context = act.getApplicationContext();
            AdSystem.PassDeepLinkToAdjust(data, context);
        }
    }

    public static void OnStart(Activity act) {
        if (instance != null) {
            instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
                @Override
                public void simplePerform(IAdSystemNotification listener) {
                    listener.OnStart();
                }
            });
        }
    }

    public static void OnResume(Activity act) {
        if (instance != null) {
            instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
                @Override
                public void simplePerform(IAdSystemNotification listener) {
                    listener.OnResume();
                }
            });
        }
    }

    public static void OnStop(Activity act) {
        if (instance != null) {
            instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
                @Override
                public void simplePerform(IAdSystemNotification listener) {
                    listener.OnStop();
                }
            });
        }
    }

    public static void OnPause(Activity act) {
        if (instance != null) {
            instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
                @Override
                public void simplePerform(IAdSystemNotification listener) {
                    listener.OnPause();
                }
            });
        }
    }

    public static void OnDestroy(Activity act) {
        if (instance != null) {
            instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
                @Override
                public void simplePerform(IAdSystemNotification listener) {
                    listener.OnDestroy();
                }
            });
        }
    }

    /**
     * Lets a deep link that arrives on an already running activity reach Adjust the same way as
     * the one from OnCreate.
     */
    public static void OnNewIntent(Activity act, Intent intent) {
        if (intent != null) {
            Uri data = intent.getData();
            Context context = act.getApplicationContext();
            AdSystem.PassDeepLinkToAdjust(data, context);
        }
    }

    public static void OnActivityResult(Activity act, final int requestCode, final int resultCode, final Intent data) {
        if (instance != null) {
            instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
                @Override
                public void simplePerform(IAdSystemNotification listener) {
                    listener.OnActivityResult(requestCode, resultCode, data);
                }
            });
        }
    }

    /**
     * A null activity or URL is ignored; otherwise the string is parsed into a Uri and passed on
     * with the activity as context.
     */
    public static void OnDeepLinkActivated(Activity act, String url) {
        if (act == null) {
            return;
        }

        if (url == null) {
            return;
        }

        AdSystem.PassDeepLinkToAdjust(Uri.parse(url), act);
    }

    /**
     * The flag is set before listeners are notified, so a listener added during the notification
     * is called back at once by AddListener.
     */
    public void OnAdvertisingIdReceived() {
        advertisingIDReceived = true;
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification listener) {
                listener.OnAdvertisingIdReceived();
            }
        });
    }

    /**
     * The listener is notified after the lock is released, so its OnAdvertisingIdReceived may
     * safely add or remove listeners.
     */
    public void AddListener(@NonNull IAdSystemNotification listener) {
        synchronized (listeners) {
            listeners.add(new WeakReference<>(listener));
        }
        if (advertisingIDReceived) {
            listener.OnAdvertisingIdReceived();
        }
    }

    /**
     * Holds the lock while Utils.ForEach visits the set with a test that matches the given
     * listener by identity.
     */
    public void RemoveListener(@NonNull final IAdSystemNotification listener) {
        synchronized (listeners) {
            Utils.ForEach(listeners, new Utils.Action<IAdSystemNotification>() {
                @Override
                public boolean perform(IAdSystemNotification elem) {
                    return elem == listener;
                }
            });
        }
    }

    /**
     * Notifies a snapshot rather than the live set, so listener code can add or remove listeners
     * without disturbing the iteration. The set returned by Utils.ForEach is then removed from the
     * live set under the lock.
     */
    private void ForEachListener(Utils.Action<IAdSystemNotification> action) {
        final Set<WeakReference<IAdSystemNotification>> listenersCopy;
        synchronized (listeners) {
            listenersCopy = new HashSet<>(listeners);
        }

        final Set<WeakReference<IAdSystemNotification>> toRemove = Utils.ForEach(listenersCopy, action);

        synchronized (listeners) {
            listeners.removeAll(toRemove);
        }
    }

    public void SetBannersLayout(LinearLayout bannersLayout) {
        this.bannersLayout = bannersLayout;
    }

    public void SetRootView(RelativeLayout rootView) {
        this.rootView = rootView;
    }

    //INNER

    public static abstract class PermissionRequest {
        /**
         * Built on first use and then reused for the life of the process, so its queued requests
         * persist across calls.
         */
        @Nullable
        private static PermissionRequest reqInstance = null;

        @CheckResult
        @NonNull
        public static PermissionRequest getPermissionRequest() {
            if (reqInstance == null) {
                // Below API 23 there are no runtime permission prompts, so the base variant is
                // enough there.
                reqInstance = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new PermissionRequestMarshmallow() : new PermissionRequestBase();
            }
            return reqInstance;
        }

        /**
         * Private, so only the nested subclasses can construct one, and callers must go through
         * getPermissionRequest.
         */
        private PermissionRequest() { }

        public abstract void RequestPermission(
                @NonNull String permission,
                @Nullable Runnable callback,
                @Nullable Runnable failureCallback
        );

        /**
         * Runs the success callback straight away and never calls failureCallback.
         */
        public static class PermissionRequestBase extends PermissionRequest {
            private PermissionRequestBase() { }

            @Override
            public void RequestPermission(
                    @NonNull String permission,
                    @Nullable Runnable callback,
                    @Nullable Runnable failureCallback
            ) {
                if (callback != null) {
                    callback.run();
                }
            }
        }

        /**
         * Handles one request at a time. The request in progress sits in current, and later
         * requests wait in the queue until OnResult or a declined dialog calls Next.
         */
        @TargetApi(Build.VERSION_CODES.M)
        public static class PermissionRequestMarshmallow extends PermissionRequest {
            /**
             * Each entry pairs a permission name with its success and failure callbacks, in that
             * order.
             */
            @NonNull
            private Queue<Pair<String, Pair<Runnable, Runnable>>> queue = new LinkedList<>();
            /**
             * Null means no request is in progress, so the next RequestPermission starts
             * immediately instead of queuing.
             */
            @Nullable
            private Pair<String, Pair<Runnable, Runnable>> current = null;

            /**
             * While the app's explanation dialog is up, NextPermission returns null, which stops
             * the fragment's onResume from firing the system request underneath it.
             */
            private boolean dialogVisible = false;

            /**
             * Needs an existing AdSystem. It registers itself as the fragment's handler and adds
             * the fragment to that AdSystem's activity.
             */
            public PermissionRequestMarshmallow() {
                Assert.assertNotNull(instance);

                PermissionRequestFragment.setHandler(this);
                PermissionRequestFragment.createFragment(AdSystem.instance.GetActivity());
            }

            @Override
            public void RequestPermission(
                    @NonNull final String permission,
                    @Nullable final Runnable callback,
                    @Nullable final Runnable failureCallback
            ) {
                Assert.assertNotNull(instance);

                // A request made while another is in progress is only queued here; it starts later
                // from Next.
                final Pair<String, Pair<Runnable, Runnable>> curr = Pair.create(permission, Pair.create(callback, failureCallback));
                if (current == null) {
                    current = curr;

                    Runnable run = new Runnable() {
                        public void run() {
                            dialogVisible = false;
                            RequestPermission_(permission);
                        }
                    };

                    // The app's own explanation dialog is shown only when the system asks for a
                    // rationale and a listener is set. Accepting goes on to the system request,
                    // and declining runs failureCallback and moves on to the next request.
                    if (AdSystem.instance.activity.shouldShowRequestPermissionRationale(permission) && instance.permissionDialogListener != null) {
                        dialogVisible = true;
                        instance.permissionDialogListener.OnRequestPermissionDialog(permission, run, new Runnable() {
                            public void run() {
                                dialogVisible = false;

                                if (failureCallback != null) {
                                    failureCallback.run();
                                }

                                Next();
                            }
                        });
                    }
                    else {
                        run.run();
                    }
                }
                else {
                    queue.offer(curr);
                }
            }

            /**
             * An already granted permission completes at once through OnResult. Otherwise the
             * fragment asks the system. If the fragment is absent, not resumed or busy, RequestS
             * returns false and the request stays in current until the fragment's onResume picks
             * it up through NextPermission.
             */
            private void RequestPermission_(@NonNull String permission) {
                Assert.assertNotNull(instance);

                if (AdSystem.instance.activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    OnResult(permission, true);
                }
                else {
                    PermissionRequestFragment.RequestS(permission);
                }
            }

            /**
             * Results for any permission other than the one in current are ignored. A match runs
             * the success or failure callback, then moves on with Next.
             */
            public void OnResult(@NonNull String permission, boolean granted) {
                if (current != null && permission.equals(current.first)) {
                    Runnable cb = granted ? current.second.first : current.second.second;
                    if (cb != null) {
                        cb.run();
                    }

                    Next();
                }
            }

            /**
             * Pulls queued requests until it finds one that needs the user. A request already
             * granted runs its success callback and the loop continues. For example, with queue [A
             * granted, B not granted], A's callback runs and B is then requested. An empty queue
             * leaves current null and stops the loop.
             */
            private void Next() {
                while (true) {
                    try {
                        current = queue.poll();
                    }
                    catch (NoSuchElementException e) {
                        current = null;
                    }

                    if (current != null) {
                        Assert.assertNotNull(instance);

                        if (AdSystem.instance.activity.checkSelfPermission(current.first) != PackageManager.PERMISSION_GRANTED) {
                            // Same choice as in RequestPermission. Accepting the dialog starts the
                            // system request; declining runs the failure callback and recurses
                            // into Next.
                            if (AdSystem.instance.activity.shouldShowRequestPermissionRationale(current.first) && instance.permissionDialogListener != null) {
                                dialogVisible = true;
                                instance.permissionDialogListener.OnRequestPermissionDialog(current.first, new Runnable() {
                                    public void run() {
                                        dialogVisible = false;
                                        RequestPermission_(current.first);
                                    }
                                }, new Runnable() {
                                    public void run() {
                                        dialogVisible = false;

                                        if (current.second.second != null) {
                                            current.second.second.run();
                                        }

                                        Next();
                                    }
                                });

                                break;
                            }
                            else {
                                RequestPermission_(current.first);
                                break;
                            }
                        }
                        else {
                            if (current.second.first != null) {
                                current.second.first.run();
                            }
                        }
                    }
                    else {
                        break;
                    }
                }
            }

            /**
             * Called by the fragment's onResume. It returns the pending permission only when no
             * explanation dialog is showing.
             */
            @Nullable
            public String NextPermission() {
                if (current != null && !dialogVisible) {
                    return current.first;
                }

                return null;
            }
        }
    }

    /**
     * A retained, view-less fragment used only to call requestPermissions and receive
     * onRequestPermissionsResult for one permission at a time.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static class PermissionRequestFragment extends Fragment {
        /**
         * The currently attached fragment, or null between onDetach and the next onAttach.
         * RequestS sends requests only to this one.
         */
        @Nullable
        static PermissionRequestFragment fragment = null;

        @Nullable
        private static PermissionRequest.PermissionRequestMarshmallow handler = null;

        /**
         * The permission whose system request is in flight; while it is set, Request refuses new
         * requests.
         */
        @Nullable
        private String permission = null;
        /**
         * Used to tell this fragment's permission results apart from other requestCodes in
         * onRequestPermissionsResult.
         */
        private static int REQUEST_CODE = 15867;

        /**
         * Only adds the fragment. The static fragment field is set later in onAttach, once the
         * commit has taken effect.
         */
        public static void createFragment(@NonNull Activity act) {
            PermissionRequestFragment fragment = new PermissionRequestFragment();
            FragmentTransaction trans = act.getFragmentManager().beginTransaction();

            trans.add(fragment, "AdSystemPermissionRequestFragment");
            trans.commit();
        }

        public static void setHandler(@NonNull PermissionRequest.PermissionRequestMarshmallow h) {
            handler = h;
        }

        /**
         * Keeps one fragment active: a previously attached fragment that differs from this one is
         * removed, and this one takes its place.
         */
        @Override
        public void onAttach(Context c) {
            super.onAttach(c);

            if (fragment != this) {
                if (fragment != null) {
                    android.app.FragmentTransaction trans = getFragmentManager().beginTransaction();

                    trans.remove(fragment);
                    trans.commit();
                }

                fragment = this;
            }
        }

        /**
         * Catches up on a request that could not be sent earlier because the fragment was not
         * resumed, as long as nothing is in flight.
         */
        @Override
        public void onResume() {
            super.onResume();

            if (handler != null && permission == null) {
                String curr = handler.NextPermission();
                if (curr != null) {
                    Request(curr);
                }
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Retaining the instance keeps the permission field across configuration changes, so a
            // result that arrives after recreation still matches the in-flight request.
            setRetainInstance(true);
        }

        /**
         * Clears the static reference only if it still points here, so a newer fragment that
         * attached first is not cleared.
         */
        @Override
        public void onDetach() {
            super.onDetach();

            if (fragment == this) {
                fragment = null;
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            if (handler != null && requestCode == REQUEST_CODE && permission != null) {
                // An empty permissions array is treated as a denial of the in-flight permission.
                if (permissions.length == 0) {
                    String requestedPermission = permission;
                    // The field is cleared before OnResult because OnResult calls Next, which may
                    // call Request for the next permission; Request would refuse it while this
                    // field is still set.
                    permission = null;

                    handler.OnResult(requestedPermission, false);
                }
                else if (permissions[0].equals(permission)) {
                    String requestedPermission = permission;
                    permission = null;

                    handler.OnResult(requestedPermission, grantResults[0] == PackageManager.PERMISSION_GRANTED);
                }
            }
        }

        /**
         * Returns false when no fragment is attached or the fragment refuses the request.
         */
        public static boolean RequestS(@NonNull String permission) {
            return fragment != null && fragment.Request(permission);
        }

        /**
         * Refuses, returning false, when the fragment is not resumed or another request is in
         * flight. The caller's request then waits in the handler until onResume.
         */
        public boolean Request(@NonNull String permission) {
            if (!isResumed()) {
                return false;
            }

            if (this.permission != null) {
                return false;
            }

            this.permission = permission;
            requestPermissions(new String[] { permission }, REQUEST_CODE);

            return true;
        }
    }



    /**
     * The implementer shows its own explanation for the permission and must run exactly one of
     * accept or decline, since the queued requests advance only through them.
     */
    public interface PermissionDialogListener {
        void OnRequestPermissionDialog(String permission, Runnable accept, Runnable decline);
    }

    /**
     * Every method has an empty default body, so a listener overrides only the events it needs.
     */
    public static interface IAdSystemNotification {
        default void OnCreate()                                                                 {}
        default void OnStart()                                                                  {}
        default void OnResume()                                                                 {}
        default void OnStop()                                                                   {}
        default void OnPause()                                                                  {}
        default void OnDestroy()                                                                {}
        default void OnPlayerIdSet(String playerId)                                             {}
        default void OnRemotePushNotificationsTokenSet(String token)                            {}
        default void OnActivityResult(int requestCode, int resultCode, Intent data)             {}
        default void OnAdvertisingIdReceived()                                                  {}
        default void OnCommunicatorCreated(Communicator comm)                                   {}
    }

    //METH

    @CheckResult
    @Keep
    @NonNull
    public static AdSystem GetInstance() {
        // JUnit's Assert throws an AssertionError with this message when no AdSystem has been
        // created.
        Assert.assertNotNull("Must initialize AdSystem class in your activity' onCreate method.", instance);
        return instance;
    }

    @Keep
    public String GetVersion() {
        return Version.GetVersion();
    }

    /**
     * Runs queued callbacks on the calling thread and returns how many it ran. It returns
     * EXECUTE_CALLBACK_NONE, with a warning, when callbacks are not deferred.
     */
    @Keep
    public int ExecuteCallbacks() {
        if (callbacksCount == AdSystem.EXECUTE_CALLBACK_NONE) {
            Log.w("AdSystem", "AdSystem ExecuteCallbacks method used with callbacks count 0.");
            return AdSystem.EXECUTE_CALLBACK_NONE;
        }

        Assert.assertNotNull(callbacksQueue);

        //capture current callback limit to protect from callbacks adding other callbacks in one call.
        final int maxCallbacksToExecute;
        synchronized (callbacksQueue) {
            final int queueSize = callbacksQueue.size();
            // For example, with 5 queued and callbacksCount 3 this gives min(5, 3) = 3. With
            // EXECUTE_CALLBACK_ALL it gives min(5, 5) = 5, and with 1 queued and callbacksCount 3
            // it gives 1.
            maxCallbacksToExecute = Math.min(queueSize, (callbacksCount == AdSystem.EXECUTE_CALLBACK_ALL) ? queueSize : callbacksCount);
        }


        for (int i = maxCallbacksToExecute; i > 0; --i) {
            Runnable callback;
            synchronized (callbacksQueue) {
                // Polled one at a time under the lock, so the lock is not held while the callback
                // runs and callbacks can call AddCallback.
                callback = callbacksQueue.poll();
            }

            try {
                // A throwing callback is logged and skipped, and the loop goes on with the
                // remaining callbacks.
                callback.run();
            }
            catch (Throwable t) {
                if (IsInDebugMode()) {
                    Log.e("AdSystem", "Exception while executing callback!");
                }
                t.printStackTrace();
            }
        }

        return maxCallbacksToExecute;
    }

    /**
     * The new ID is stored before listeners are notified, so GetPlayerId already returns it inside
     * OnPlayerIdSet.
     */
    @Keep
    public void SetPlayerId(String playerId) {
        Log.d("AdSystem", "SetPlayerId: Updated player ID to \"" + playerId + "\".");

        this.playerId = playerId;

        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification listener) {
                listener.OnPlayerIdSet(playerId);
            }
        });
    }

    /**
     * The integer is converted with Parameters.EProviders.fromInt before Provider receives it.
     */
    @Keep
    public void SetPlayerIdForProvider(String playerId, int providerId) {
        Provider.SetPlayerIdForProvider(playerId, Parameters.EProviders.fromInt(providerId));
    }

    /**
     * Stored before notifying, so GetRemotePushNotificationsToken already returns the new token
     * inside the listener callback.
     */
    @Keep
    public void SetRemotePushNotificationsToken(String remotePushToken) {
        this.remotePushNotifToken = remotePushToken;

        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification listener) {
                listener.OnRemotePushNotificationsTokenSet(remotePushToken);
            }
        });
    }

    @CheckResult
    @Nullable
    public String GetPlayerId() {
        return this.playerId;
    }

    @CheckResult
    @Nullable
    public String GetRemotePushNotificationsToken() {
        return this.remotePushNotifToken;
    }

    /**
     * Listeners are told in OnCommunicatorCreated. A listener added later is not called back, so
     * it must read GetCommunicator itself.
     */
    public void SetCommunicator(Communicator comm) {
        communicator = comm;
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification listener) {
                listener.OnCommunicatorCreated(comm);
            }
        });
    }
    public Communicator GetCommunicator() {
        return this.communicator;
    }
    /**
     * False while no communicator has been set.
     */
    public boolean IsTestMode() {
        return communicator != null && communicator.IsTestMode();
    }

    @CheckResult
    @NonNull
    public Activity GetActivity() {
        return activity;
    }

    @CheckResult
    @Nullable
    public LinearLayout GetBannersLayout() {
        return bannersLayout;
    }

    @CheckResult
    @Nullable
    public RelativeLayout GetRootView() {
        return rootView;
    }

    /**
     * True when the app is built debuggable, in which case callback failures also log an error
     * line.
     */
    @CheckResult
    public boolean IsInDebugMode() {
        return (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Keep
    public void SetPermissionDialogListener(@Nullable PermissionDialogListener listener) {
        this.permissionDialogListener = listener;
    }

    /**
     * Requires an existing AdSystem on API 23 and above, because the first call builds the
     * Marshmallow handler from its activity.
     */
    public void RequestPermission(
            @NonNull String permission,
            @Nullable Runnable callback,
            @Nullable Runnable failureCallback
    ) {
        PermissionRequest.getPermissionRequest().RequestPermission(permission, callback, failureCallback);
    }

    /**
     * Returns true when the callback was queued for a later ExecuteCallbacks. Returns false when
     * it was run immediately on the calling thread, in which case any exception it throws is
     * logged and swallowed.
     */
    public boolean AddCallback(Runnable callback) {
        if (callbacksCount != AdSystem.EXECUTE_CALLBACK_NONE) {
            Assert.assertNotNull(callbacksQueue);

            synchronized (callbacksQueue) {
                return callbacksQueue.offer(callback);
            }
        }
        else {
            try {
                callback.run();
            }
            catch (Throwable t) {
                if (IsInDebugMode()) {
                    Log.e("AdSystem", "Exception while execting callback!");
                }
                t.printStackTrace();
            }

            return false;
        }
    }

    /**
     * Null until Privacy is created by the constructor, when skipCommInit is false, or by
     * InitDevice.
     */
    @Keep
    public Privacy GetPrivacy() {
        return  privacy;
    }

    /**
     * Calls Init on every registered provider whose ID maps to the same EProviders value as
     * providerId.
     */
    @Keep
    public void InitDelayedProvider(final int providerId) {
        final Parameters.EProviders delayedProviderEnum = Parameters.EProviders.fromInt(providerId);

        Provider.ForEach(new Utils.SimpleAction<Provider>() {
            public void simplePerform(Provider provider) {
                if (Parameters.EProviders.fromInt(provider.GetId()) == delayedProviderEnum) {
                    provider.Init();
                }
            }
        });
    }

    /**
     * Every failure is printed and swallowed, including a missing method or an exception thrown by
     * processDeeplink, so lifecycle handling goes on after it.
     */
    private static void PassDeepLinkToAdjust(Uri uri, Context context) {
        try {
            // Adjust.processDeeplink is invoked reflectively
            Class<?> adjustClass = null;
            try {
                adjustClass = Adjust.class;
            }
            catch (Exception e) {
            }
            if (adjustClass != null) {
                // processDeeplink is static, so the class object passed as the receiver is
                // ignored. The Uri is wrapped in an AdjustDeeplink built through its Uri
                // constructor.
                adjustClass.getMethod("processDeeplink", AdjustDeeplink.class, Context.class)
                        .invoke(adjustClass,
                                AdjustDeeplink.class
                                        .getConstructor(Uri.class)
                                        .newInstance(uri),
                                context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
