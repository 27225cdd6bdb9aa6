package com.obvovel.adsystem;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvovel.adsystem.modulesservices.IInterstitialsService;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/*
 * <b>Interstitials</b> is a wrapper for interstitials SDKs.
 */
@Keep
public class Interstitials extends Module {

    /*
     * Callbacks for <b>Interstitials</b> module.
     */
    @Keep
    public interface IInterstitials {
        /*
         * Called when loading of some interstitial begins.
         * @param which Identifier of the SDK implementation that performed this action.
         */
        @Keep
        void OnInterstitialsLoadStarted(@NonNull Parameters.EProviders which);

        /*
         * Called when some interstitial has been loaded successfully.
         * @param which Identifier of the SDK implementation that performed this action.
         */
        @Keep
        void OnInterstitialsLoadCompleted(@NonNull Parameters.EProviders which);

        /*
         * Called when an attempt to load some interstitial has failed.
         * @param which Identifier of the SDK implementation that performed this action.
         * Reload will be requested in 15 seconds.
         */
        @Keep
        void OnInterstitialsLoadFailed(@NonNull Parameters.EProviders which);

        /*
         * Called when some interstitial has been displayed.
         * @param which Identifier of the SDK implementation that performed this action.
         */
        @Keep
        void OnInterstitialsShow(@NonNull Parameters.EProviders which);

        /*
         * Called when closing of some interstitial has been confirmed.
         * @param which Identifier of the SDK implementation that performed this action.
         * Reload will be requested for the next interstitial.
         */
        @Keep
        void OnInterstitialsHide(@NonNull Parameters.EProviders which);
    }

    /*
     * Possible interstitials statuses.
     */
    @Keep
    public enum InterstitialStatus {
        // Nothing is loaded/being loaded at the moment.
        NONE,
        // Interstitial is being loaded.
        LOADING,
        // Interstitial has been loaded and can be displayed at the moment.
        PREPARED,
        // Interstitial is being displayed at the moment.
        BEING_DISPLAYED,
    }

    // Tag for logging.
    @NonNull
    private static final String TAG = "AdSystem: Interstitials";
    // Callback to the client.
    @Nullable
    final IInterstitials listener;
    // Current status.
    @NonNull
    private InterstitialStatus interstitialStatus = InterstitialStatus.NONE;
    // Currently used implementation.
    @Nullable
    private IInterstitialsService currentInterstitial = null;
    // Available implementations.
    @NonNull
    private IInterstitialsService[] interstitials = {};
    // Available implementations listener.
    @Keep
    @NonNull
    private IInterstitials providersListener = new IInterstitials() {
        @Override
        public void OnInterstitialsLoadStarted(@NonNull final Parameters.EProviders which) {
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.OnInterstitialsLoadStarted(which);
                    }
                }
            });
        }

        @Override
        public void OnInterstitialsLoadCompleted(@NonNull final Parameters.EProviders which) {
            // Status is set before the client callback is queued, so Show() can succeed as soon as
            // the provider reports completion. A provider that Refresh has since replaced leaves
            // the new one's status alone.
            if (currentInterstitial != null && ((Provider) currentInterstitial).GetId() == which.asInt()) {
                interstitialStatus = InterstitialStatus.PREPARED;
            }
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.OnInterstitialsLoadCompleted(which);
                    }
                }
            });
        }

        @Override
        public void OnInterstitialsLoadFailed(@NonNull final Parameters.EProviders which) {
            // Resetting to NONE is what lets the delayed Load go ahead, because Load skips the
            // current provider unless status is NONE.
            interstitialStatus = InterstitialStatus.NONE;
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.OnInterstitialsLoadFailed(which);
                    }
                }
            });
            // Retry after 15000 ms. It uses whatever currentInterstitial is at that moment, so a
            // provider switched in by Refresh gets reloaded instead.
            Communicator().PushTask(new Runnable() {
                @Override
                public void run() {
                    Load(currentInterstitial);
                }
            }, 1000 * 15);
        }

        @Override
        public void OnInterstitialsShow(@NonNull final Parameters.EProviders which) {
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.OnInterstitialsShow(which);
                    }
                }
            });
        }

        @Override
        public void OnInterstitialsHide(@NonNull final Parameters.EProviders which) {
            // NONE is needed before the Load below, otherwise Load would skip the unchanged
            // provider and nothing new would be prepared.
            interstitialStatus = InterstitialStatus.NONE;
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.OnInterstitialsHide(which);
                    }
                }
            });
            Load(currentInterstitial);
        }
    };

    /*
     * Constructor.
     * @param communicatorIn Connection handler.
     * @param listenerIn <b>Interstitials</b> callbacks.
     * @param params Additional params for providers.
     */
    @Keep
    public Interstitials(@NonNull Communicator communicatorIn, @Nullable IInterstitials listenerIn, @NonNull Map<Integer, Object> params) {
        super(communicatorIn, "Interstitials");
        listener = listenerIn;
        List<IInterstitialsService> interstitialsList = Provider.BuildAll(Parameters.EModule.INTERSTITIALS, params, IInterstitialsService.class);
        interstitials = interstitialsList.toArray(new IInterstitialsService[interstitialsList.size()]);
        for (IInterstitialsService i : interstitials) {
            // The same listener goes to every provider, so events from any of them update the
            // shared status.
            i.InterstitialAddListener(providersListener);
        }
        PostInit();
    }

    @Override
    @Keep
    public void Release() {
        // After Release the provider array is empty, so a later Refresh finds no provider and
        // Load(null) only clears the current one.
        for (IInterstitialsService i : interstitials) {
            i.InterstitialRemoveListener(providersListener);
        }
        interstitialStatus = InterstitialStatus.NONE;
        currentInterstitial = null;
        interstitials = new IInterstitialsService[0];
        super.Release();
    }

    /*
     * Displays provided interstitial.
     * @return If the interstitial is displayed.
     */
    @Keep
    public boolean Show() {
        if (interstitialStatus == InterstitialStatus.PREPARED && currentInterstitial != null) {
            // Status changes before showing, so a second Show() returns false until the ad is
            // hidden and reloaded.
            interstitialStatus = InterstitialStatus.BEING_DISPLAYED;
            currentInterstitial.InterstitialShow();
            return true;
        }
        return false;
    }

    private void Load(@Nullable IInterstitialsService which) {
        // The same provider is not reloaded while LOADING, PREPARED or BEING_DISPLAYED. This keeps
        // a prepared ad from being thrown away. Passing null clears the current provider without
        // changing status, and Show() then returns false.
        if (which != currentInterstitial || interstitialStatus == InterstitialStatus.NONE) {
            currentInterstitial = which;
            if (which != null) {
                interstitialStatus = InterstitialStatus.LOADING;
                which.InterstitialLoad();
            }
        }
    }

    @Override
    public void Refresh(int requestId, @NonNull JSONObject data) {
        String feature = data.optString("Feature");
        IInterstitialsService which = null;
        for (IInterstitialsService i : interstitials) {
            // Every service is cast to Provider; the first one that responds to the feature wins.
            if (((Provider) i).RespondsTo(feature)) {
                which = i;
                break;
            }
        }
        if (which == null && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.e(TAG, "System received request for interstitial from unknown provider: " + feature);
        }
        Load(which);
    }

    @Override
    public void RefreshFromCache(@NonNull JSONObject data, long savedOn, long savedUptime) {
        // Cached data is applied like a live refresh with request id 0.
        Refresh(0, data);
    }

    @Override
    @NonNull
    public JSONObject BuildRefreshQuery(int requestId, @NonNull JSONObject query, boolean isExtended) {
        if (isExtended) {
            Utils.JSONExtendParams(query, interstitials);
        }
        return query;
    }
}
