/*
 * Connects the AdSystem framework to the Google Mobile Ads SDK. It serves full-screen ads
 * (rewarded, interstitial and app open) through ad units created by an AdUnitsService, plus one
 * banner view. The SDK starts once the privacy module allows ad requests; a single background run
 * passes GDPR consent to each mediated SDK found at runtime, initializes the SDK and notifies the
 * video listeners. Each ad unit loads and shows on the UI thread, keeps its ad under its own
 * monitor and reports load, open, close, reward and impression events to one shared listener set.
 * The impression and paid-revenue callbacks are merged into a single impression event.
 * GetParameters builds a diagnostic JSON, mostly through reflection, covering status, active
 * mediated providers, consent per SDK and SDK and adapter versions.
 */
package com.obvovel.adproviders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.sdk.AppLovinSdk;
import com.bytedance.sdk.openadsdk.api.PAGConstant;
import com.bytedance.sdk.openadsdk.api.init.PAGConfig;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.ads.mediation.inmobi.InMobiConsent;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.google.android.ump.FormError;
import com.hyprmx.android.HyprMXAdapterConfiguration;
import com.hyprmx.android.sdk.core.HyprMX;
import com.inmobi.sdk.InMobiSdk;
import com.ironsource.mediationsdk.IronSource;
import com.mbridge.msdk.MBridgeConstans;
import com.mbridge.msdk.MBridgeSDK;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Banners;
import com.obvovel.adsystem.Communicator;
import com.obvovel.adsystem.Delegates;
import com.obvovel.adsystem.Events;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Privacy;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.Video;
import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.adunits.AdUnitsService;
import com.obvovel.adsystem.modulesservices.IBannersService;
import com.obvovel.adsystem.modulesservices.IVideoService;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.ads.VunglePrivacySettings;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Instances come only from Factory.Build because the constructor is private. Each instance
 * registers with the privacy and communicator modules during construction and may start SDK
 * initialization right away.
 */
@Keep
class AdMob extends Provider
        implements AdSystem.IAdSystemNotification, Communicator.ICommunicator, IBannersService, IVideoService, Privacy.IPrivacy {
    /**
     * Stays null until the banner setup in InitAdMob runs on the UI thread, and it is only created
     * when the ADMOB_FLAGS parameter has the BANNERS bit. BannersShow, BannersHide and
     * BannersRefresh do nothing while it is null.
     */
    private @Nullable AdView adMobView = null;
    /**
     * Listeners are wrapped in WeakReference, so this set does not by itself keep a banner
     * listener reachable. Each banner AdListener callback walks this set through Utils.ForEach.
     */
    private final @NonNull Set<WeakReference<Banners.IBanners>> iBannersListeners = new HashSet<>();
    /**
     * Only the banner AdListener changes this: true after a successful load, false after a failed
     * one. BannersAvailable returns it as is, so it reports the last load result, not whether the
     * view is visible.
     */
    private boolean bannerAvailable = false;

    /**
     * One listener set shared by all three ad unit formats and by the init callback. A listener
     * therefore receives events for every unit and tells them apart by the AdUnitId argument.
     */
    final @NonNull Delegates<Video.IVideo> iVideoListeners = new Delegates<>();

    /**
     * Holds normalized names from ExtractProviderNameFromAdapter, such as "APPLOVIN". Every add
     * and the read in GetParameters synchronize on this set. Being a set, it keeps one entry per
     * provider no matter how many loads that provider serves.
     */
    private final @NonNull Set<String> activeMediatedProviders = new HashSet<>();

    /**
     * Owns the ad units for the IDs given to SetVideoUnitIds and serves the Video* calls below.
     * Only unit creation and the player-ID hook are customized here.
     */
    private final @NonNull AdUnitsService adUnitsService = new AdUnitsService() {
        // The category is lowercased and matched by substring, in order. "Interstitial_Main"
        // becomes "interstitial_main" and gives an InterstitialAdUnit. "AppOpenAd" gives an
        // AppOpenAdUnit. "Rewarded" falls through. A category containing both keywords gets the
        // interstitial unit, because that check comes first.
        public AdUnit CreateAdUnit(@NonNull AdUnitId adUnitId) {
            String category = adUnitId.GetCategory().toLowerCase();
            if (category.contains("interstitial")) {
                return new InterstitialAdUnit(adUnitId);
            }
            if (category.contains("appopenad")) {
                return new AppOpenAdUnit(adUnitId);
            }
            // Any other category is treated as a rewarded ad unit
            return new RewardedVideoUnit(adUnitId);
        }

        // The outer field is written before the base call. Any DoLoad that runs afterwards reads
        // AdMob.this.playerId and so sees the new value.
        public void OnPlayerIdChanged(@Nullable String playerId) {
            AdMob.this.playerId = playerId;
            Log.d("AdSystem: Video", "AdMob: Updated player ID to \"" + AdMob.this.playerId + "\".");

            super.OnPlayerIdChanged(playerId);
        }
    };

    /**
     * Written only through adUnitsService.OnPlayerIdChanged. RewardedVideoUnit reads it to decide
     * whether a load may start and, after loading, to attach server-side verification options.
     */
    private @Nullable String playerId = null;

    /**
     * Read once in the constructor from the manifest meta-data and used only for reporting in
     * GetParameters. It stays null when the package lookup fails or the application has no
     * meta-data bundle.
     */
    private @Nullable String appId = null;

    /**
     * While test ads are enabled, this holds the upper-case hex MD5 of the device's ANDROID_ID;
     * otherwise it is null. RefreshTestModeStatus keeps it in step with what was passed to the
     * SDK.
     */
    private volatile @Nullable String testDeviceId = null;

    /**
     * Lets InitAdMob run its body once per instance. The constructor, OnGDPRConsentInfoLoaded,
     * OnGDPRConsentInfoLoadError and OnGDPRConsentPopupClosed may all call it. getAndSet(true)
     * lets only the first call through, even when two calls arrive together.
     */
    private final AtomicBoolean isInitializeCalled = new AtomicBoolean(false);
    /**
     * Becomes true only inside the MobileAds.initialize completion callback and is never reset.
     * IsInitializedForVideos returns it, and GetParameters uses it to decide whether the SDK's
     * adapter status map can be queried.
     */
    boolean initialized = false;

    /**
     * While true, rewarded loads are refused until a player ID is known. The constructor sets it
     * to false only when VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS equals 1.
     */
    private boolean usePlayerIdForRewards = true;

    // GDPR consent values that were passed to mediated providers, used for reporting
    private Map<EMediatedProviders, Boolean> gdprConsentStatuses = Collections.synchronizedMap(new HashMap<>());

    /**
     * Each Build call creates a new AdMob. Every instance has its own isInitializeCalled flag and
     * its own listener registrations.
     */
    @Keep
    public static class Factory implements Provider.Factory {
        /**
         * providerParamsKey is not used; the ad units arrive later through SetVideoUnitIds.
         */
        public @Keep Provider Build(@NonNull Map<Integer, Object> unOrderedParameters, int providerParamsKey) {
            return new AdMob(unOrderedParameters);
        }
    }

    /**
     * Used as keys for gdprConsentStatuses. PassGDPRConsentToMediationProviders writes entries
     * only for DT_EXCHANGE, HYPRMX and UNITY_ADS. For those SDKs, WriteGDPRConsentStatusToJson
     * reports the stored value instead of reading consent back from the SDK.
     */
    public enum EMediatedProviders {
        APPLOVIN,
        CHARTBOOST,
        DT_EXCHANGE,
        FACEBOOK_AUDIENCE_NETWORK,
        HYPRMX,
        INMOBI,
        IRONSOURCE,
        MINTEGRAL,
        PANGLE,
        UNITY_ADS,
        VUNGLE
    }

    /**
     * Interstitial format. It follows the AdUnit load and show flow and, once an ad loads, becomes
     * that ad's content callback and paid-event listener.
     */
    public class InterstitialAdUnit extends AdUnit {

        public InterstitialAdUnit(AdUnitId id) {
            super(id);
        }

        /**
         * The ad slot is untyped and shared by all formats. This unit only ever stores an
         * InterstitialAd there, and casting null gives null.
         */
        public InterstitialAd GetInterstitialAd() {
            synchronized (this) {
                return (InterstitialAd) ad;
            }
        }

        @Override
        public void DoLoad() {
            Log.d("AdSystem: Video", "AdMob: Requested interstitial load for id " + GetId());
            AdRequest adRequest = new AdRequest.Builder().build();
            // Runs under the unit's monitor inside the UI-thread runnable posted by Load. The SDK
            // answers later through this callback, which takes the same monitor again before
            // publishing the ad.
            InterstitialAd.load(GetAdSystem().GetActivity(), GetId().GetStringId(), adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd loadedAd) {
                    synchronized (InterstitialAdUnit.this) {
                        // The ad, the loading flag and the load time change together under the
                        // monitor. IsLoaded and ResetIfObsolete, which lock the same monitor,
                        // therefore never see a loaded ad with a stale loadTime.
                        ad = loadedAd;
                        isLoading = false;
                        loadTime = (new Date()).getTime();
                        // The argument is already normalized by GetMediationProviderName, and
                        // normalizing again leaves it unchanged. For example, "APPLOVIN" has no
                        // dot, matches no mapping entry and contains neither "Adapter" nor
                        // "Mediation".
                        RegisterActiveMediatedProvider(GetMediationProviderName());
                    }

                    // The unit is registered as the ad's callback for both roles. Show, dismiss,
                    // impression and revenue events then reach the handlers defined in AdUnit.
                    loadedAd.setFullScreenContentCallback(InterstitialAdUnit.this);
                    loadedAd.setOnPaidEventListener(InterstitialAdUnit.this);

                    Log.d("AdSystem: Video", "AdMob: Loaded interstitial " + GetId() + " from mediated provider " + GetMediationProviderName());

                    // Built after the monitor is released. It reads the new ad's ResponseInfo, so
                    // listeners receive this load's mediation adapter class and response ID.
                    Map<String, String> params = GetCommonAdditionalParams();

                    iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                        @Override
                        public void perform(@NonNull Video.IVideo item) {
                            item.OnVideoLoad(Parameters.EProviders.ADMOB, GetId(), params);
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    // ad stays null because Load cleared it before DoLoad ran, so IsLoaded is
                    // false after a failed load. Nothing retries here.
                    synchronized (InterstitialAdUnit.this) {
                        isLoading = false;
                    }

                    Log.e("AdSystem: Video", "AdMob: Failed to load interstitial " + GetId() + ", error code: " + loadAdError.getCode() + ", reason: " + loadAdError.getCause());

                    Map<String, String> params = GetCommonAdditionalParams();

                    iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                        @Override
                        public void perform(@NonNull Video.IVideo item) {
                            item.OnVideoLoadFailed(Parameters.EProviders.ADMOB, GetId(), params);
                        }
                    });
                }
            });
        }

        @Override
        public boolean DoShow() {
            // Runs under the unit's monitor inside Show's runnable. Returning false makes Show
            // send OnVideoOpenFailed. Returning true only means show() was called; open, failure
            // and close arrive later through the content callbacks.
            if (ad != null) {
                Log.d("AdSystem: Video", "AdMob: Opening interstitial " + GetId() + " from " + GetMediationProviderName() + " provider.");
                GetInterstitialAd().show(GetAdSystem().GetActivity());
                return true;
            }

            return false;
        }

        @Override
        public @Nullable String GetFormat() {
            return "Interstitial";
        }

        /**
         * Null before the first successful load and again after a dismiss or show failure clears
         * the ad. At those times GetCommonAdditionalParams returns an empty map.
         */
        @Override
        public @Nullable ResponseInfo GetResponseInfo() {
            synchronized (this) {
                return ad != null ? GetInterstitialAd().getResponseInfo() : null;
            }
        }
    }

    /**
     * App open format, with the same flow as InterstitialAdUnit. CreateAdUnit picks it for
     * categories containing "appopenad" but not "interstitial".
     */
    public class AppOpenAdUnit extends AdUnit {

        public AppOpenAdUnit(AdUnitId id) {
            super(id);
        }

        /**
         * Safe to cast because this unit only stores an AppOpenAd in the shared slot. A null slot
         * gives null.
         */
        public AppOpenAd GetAppOpenAd() {
            synchronized (this) {
                return (AppOpenAd) ad;
            }
        }

        @Override
        public void DoLoad() {
            Log.d("AdSystem: Video", "AdMob: Requested app open ad load for id " + GetId());
            AdRequest adRequest = new AdRequest.Builder().build();
            // Same sequence as the interstitial load: it runs under the monitor on the UI thread,
            // and the callback publishes the ad, its load time and the provider under the monitor
            // before notifying listeners.
            AppOpenAd.load(GetAdSystem().GetActivity(), GetId().GetStringId(), adRequest, new AppOpenAd.AppOpenAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull AppOpenAd loadedAd) {
                    synchronized (AppOpenAdUnit.this) {
                        ad = loadedAd;
                        isLoading = false;
                        loadTime = (new Date()).getTime();
                        RegisterActiveMediatedProvider(GetMediationProviderName());
                    }

                    loadedAd.setFullScreenContentCallback(AppOpenAdUnit.this);
                    loadedAd.setOnPaidEventListener(AppOpenAdUnit.this);

                    Log.d("AdSystem: Video", "AdMob: Loaded app open ad " + GetId() + " from mediated provider " + GetMediationProviderName());

                    Map<String, String> params = GetCommonAdditionalParams();

                    iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                        @Override
                        public void perform(@NonNull Video.IVideo item) {
                            item.OnVideoLoad(Parameters.EProviders.ADMOB, GetId(), params);
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    // Only the loading flag changes on failure. ad is already null from Load, so
                    // the unit reports not loaded.
                    synchronized (AppOpenAdUnit.this) {
                        isLoading = false;
                    }

                    Log.e("AdSystem: Video", "AdMob: Failed to load app open ad " + GetId() + ", error code: " + loadAdError.getCode() + ", reason: " + loadAdError.getCause());

                    Map<String, String> params = GetCommonAdditionalParams();

                    iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                        @Override
                        public void perform(@NonNull Video.IVideo item) {
                            item.OnVideoLoadFailed(Parameters.EProviders.ADMOB, GetId(), params);
                        }
                    });
                }
            });
        }

        @Override
        public boolean DoShow() {
            // The null check and the show() call happen under the same monitor, so a concurrent
            // dismiss cannot clear the ad between them.
            if (ad != null) {
                Log.d("AdSystem: Video", "AdMob: Opening app open ad " + GetId() + " from " + GetMediationProviderName() + " provider.");
                GetAppOpenAd().show(GetAdSystem().GetActivity());
                return true;
            }

            return false;
        }

        @Override
        public @Nullable String GetFormat() {
            return "App open ad";
        }

        @Override
        public @Nullable ResponseInfo GetResponseInfo() {
            synchronized (this) {
                return ad != null ? GetAppOpenAd().getResponseInfo() : null;
            }
        }
    }

    /**
     * Rewarded format, and the one tied to the player ID. Loading is refused without an ID unless
     * that rule is switched off. The ID is attached to the loaded ad for server-side reward
     * checks, and changing the ID during or after a load makes the unit load again.
     */
    public class RewardedVideoUnit extends AdUnit {

        /**
         * Copied from the loaded ad's RewardItem by UpdateRewardInfo on the UI thread. They read 0
         * and null until that runnable has run, and they keep the last values after the ad is
         * cleared.
         */
        private float rewardAmount;
        private @Nullable String rewardCurrency;

        public RewardedVideoUnit(AdUnitId id) {
            super(id);
        }

        public RewardedAd GetRewardedAd() {
            synchronized (this) {
                return (RewardedAd) ad;
            }
        }

        @Override
        public void DoLoad() {
            Log.d("AdSystem: Video", "AdMob: Requested rewarded video load for id " + GetId());

            // Fails at once without any SDK request: listeners get OnVideoLoadFailed straight
            // away. isLoading is reset here because Load had already set it to true.
            if (usePlayerIdForRewards && playerId == null) {
                Log.w("AdSystem: Video", "AdMob: WARNING: Tried to load a rewarded video without setting player ID first! Ignoring. If you really want to do this, pass parameter VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS to AdSystem.");
                synchronized (this) {
                    isLoading = false;
                }
                Map<String, String> params = GetCommonAdditionalParams();
                iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                    @Override
                    public void perform(@NonNull Video.IVideo item) {
                        item.OnVideoLoadFailed(Parameters.EProviders.ADMOB, GetId(), params);
                    }
                });
                return;
            }

            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(GetAdSystem().GetActivity(), GetId().GetStringId(), adRequest, new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull RewardedAd loadedAd) {
                            // Obsolescence is checked before the ad is stored. A load that started
                            // under an earlier player ID is discarded without notifying listeners,
                            // and Load starts a new request. Calling Load while holding this
                            // monitor is allowed because Java monitors are reentrant, and Load
                            // only posts DoLoad to the UI thread.
                            synchronized (RewardedVideoUnit.this) {
                                isLoading = false;
                                if (isObsolete) {
                                    Log.d("AdSystem: Video", "AdMob: Loaded obsolete video " + GetId() + ", reloading.");
                                    isObsolete = false;
                                    Load();
                                    return;
                                }

                                ad = loadedAd;
                                loadTime = (new Date()).getTime();
                                RegisterActiveMediatedProvider(GetMediationProviderName());
                                // Called after the ad is stored so that the posted runnable finds
                                // it. The reward fields change after this callback returns, not
                                // inside it.
                                UpdateRewardInfo();
                            }

                            loadedAd.setFullScreenContentCallback(RewardedVideoUnit.this);
                            loadedAd.setOnPaidEventListener(RewardedVideoUnit.this);

                            Log.d("AdSystem: Video", "AdMob: Loaded video " + GetId() + " from mediated provider " + GetMediationProviderName());

                            // Verification options are attached after the load and before any
                            // show. When player IDs are not required and none is set, the ad is
                            // still offered but carries no user ID.
                            if (playerId != null) {
                                ServerSideVerificationOptions options
                                        = (new ServerSideVerificationOptions.Builder())
                                        .setUserId(playerId)
                                        .build();
                                loadedAd.setServerSideVerificationOptions(options);
                                Log.d("AdSystem: Video", "AdMob: Passed player ID \"" + playerId + "\" to ad unit " + GetId() + ".");
                            } else {
                                Log.w("AdSystem: Video", "AdMob: WARNING: Player ID isn't set, so it's not possible to pass it to ad unit " + GetId() + ". Reward won't be sent to the game server!");
                            }

                            Map<String, String> params = GetCommonAdditionalParams();
                            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                                @Override
                                public void perform(@NonNull Video.IVideo item) {
                                    item.OnVideoLoad(Parameters.EProviders.ADMOB, GetId(), params);
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            // A failure of an obsolete load is retried instead of reported.
                            // Listeners then see only the result of the load made under the
                            // current player ID.
                            synchronized (RewardedVideoUnit.this) {
                                isLoading = false;
                                if (isObsolete) {
                                    Log.d("AdSystem: Video", "AdMob: Failed to load obsolete video " + GetId() + ", reloading.");
                                    isObsolete = false;
                                    Load();
                                    return;
                                }
                            }

                            Log.e("AdSystem: Video", "AdMob: Failed to load video " + GetId() + ", error code: " + loadAdError.getCode() + ", reason: " + loadAdError.getCause());

                            Map<String, String> params = GetCommonAdditionalParams();

                            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                                @Override
                                public void perform(@NonNull Video.IVideo item) {
                                    item.OnVideoLoadFailed(Parameters.EProviders.ADMOB, GetId(), params);
                                }
                            });
                        }
                    }
            );
        }

        @Override
        public boolean DoShow() {
            // The expected reward type and amount are logged before show(), so they appear in the
            // log even if the reward is never granted.
            if (ad != null) {
                RewardedAd rewarded = GetRewardedAd();
                Log.d("AdSystem: Video", "AdMob: Opening video " + GetId() + " from " + GetMediationProviderName() + " provider.");

                RewardItem rewardItem = rewarded.getRewardItem();
                Log.d("AdSystem: Video", "AdMob: Expected reward: type = " + rewardItem.getType() + ", amount = " + rewardItem.getAmount());

                // The reward event uses the keys mediatedProvider and responseId, not the
                // mediation_provider and response_id keys built by GetCommonAdditionalParams.
                rewarded.show(GetAdSystem().GetActivity(), new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                        // If the dismiss handler has already cleared ad, GetResponseInfo returns
                        // null here, and both mediatedProvider and responseId fall back to empty
                        // strings.
                        ResponseInfo responseInfo = GetResponseInfo();
                        String responseId = responseInfo != null ? responseInfo.getResponseId() : "";
                        String mediatedProvider = GetMediationProviderName();
                        Map<String, String> additional = new HashMap<String, String>();
                        additional.put("mediatedProvider", mediatedProvider != null ? mediatedProvider : "");
                        additional.put("responseId", responseId != null ? responseId : "");
                        iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                            @Override
                            public void perform(@NonNull Video.IVideo item) {
                                item.OnVideoReward(Parameters.EProviders.ADMOB, rewardItem.getType(), rewardItem.getAmount(), GetId(), additional);
                            }
                        });
                    }
                });

                return true;
            }

            return false;
        }

        /**
         * There are three cases. While loading, the result is marked obsolete and the load
         * callback starts again. If already loaded, Load reloads at once and drops the current ad.
         * Otherwise nothing happens, and the next DoLoad reads the new ID. The argument is only
         * logged; DoLoad reads the outer playerId field.
         */
        @Override
        public void SetPlayerId(String playerId) {
            synchronized (this) {
                AdUnitId adUnitId = GetId();

                Log.d("AdSystem: Video", "AdMob: Ad unit " + adUnitId + " received new player ID \"" + playerId + "\".");

                if (IsLoading()) {
                    Log.d("AdSystem: Video", "AdMob: Ad unit " + adUnitId + " was in the process of loading. Marking load result as obsolete.");
                    isObsolete = true;
                } else if (IsLoaded()) {
                    Log.d("AdSystem: Video", "AdMob: Ad unit " + adUnitId + " was already loaded. Requesting reload.");
                    Load();
                }
            }
        }

        public @Nullable String GetRewardCurrency() {
            return rewardCurrency;
        }

        public float GetRewardAmount() {
            return rewardAmount;
        }

        public @Nullable String GetFormat() {
            return "Rewarded";
        }

        /**
         * Posted to the UI thread, where it checks ad again under the monitor. A dismiss or a new
         * Load may have cleared the ad before the runnable runs, and in that case the old reward
         * values stay.
         */
        private void UpdateRewardInfo() {
            GetAdSystem().GetActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (RewardedVideoUnit.this) {
                        if (ad != null) {
                            RewardItem rewardItem = GetRewardedAd().getRewardItem();

                            rewardAmount = rewardItem.getAmount();
                            rewardCurrency = rewardItem.getType();
                        }
                    }
                }
            });
        }

        @Override
        public @Nullable ResponseInfo GetResponseInfo() {
            synchronized (this) {
                return ad != null ? GetRewardedAd().getResponseInfo() : null;
            }
        }
    }

    /**
     * Base class for the three formats. Load and Show move work onto the UI thread and call the
     * subclass's DoLoad or DoShow under the unit's monitor. The FullScreenContentCallback and
     * OnPaidEventListener overrides turn SDK callbacks into Video.IVideo events. The monitor
     * guards ad, loadTime, the flags and adImpressionParams.
     */
    public abstract class AdUnit extends FullScreenContentCallback implements AdUnitsService.AdUnit, OnPaidEventListener {

        protected final @NonNull AdUnitId id;
        /**
         * The loaded SDK ad object, or null. Non-null is what IsLoaded, DoShow, onAdImpression and
         * onPaidEvent take to mean "loaded".
         */
        protected Object ad;
        /**
         * Milliseconds since the epoch at the last successful load. It stays 0 before any load,
         * but IsLoaded guards its use in ResetIfObsolete.
         */
        protected long loadTime = 0;
        /**
         * 4 hours, which WasLoadTimeLessThanNHoursAgo turns into 4 × 3,600 × 1,000 = 14,400,000
         * ms.
         */
        protected int expirationPeriodInHours = 4;
        protected boolean isLoading = false;
        /**
         * Set by RewardedVideoUnit.SetPlayerId while a load is in flight. The rewarded load
         * callbacks then reload instead of storing the ad, and ResetIfObsolete drops any ad when
         * it sees the flag.
         */
        protected boolean isObsolete = false;
        /**
         * Set by Show before the UI-thread work starts. It is cleared when DoShow returns false,
         * on dismiss and on show failure. While true, ResetIfObsolete keeps the ad even if it has
         * expired.
         */
        protected boolean isShowing = false;

        /**
         * Staging map shared by onAdImpression and onPaidEvent; null means nothing is waiting.
         * Whichever of the two callbacks arrives second sends the merged event. A dismiss or show
         * failure flushes a map that only one of them has filled.
         */
        protected Map<String, String> adImpressionParams = null;

        // Called on the UI thread
        public abstract void DoLoad();

        // Called on the UI thread
        public abstract boolean DoShow();

        public abstract @Nullable String GetFormat();

        /**
         * Non-rewarded formats report no reward. RewardedVideoUnit overrides this and
         * GetRewardCurrency.
         */
        public float GetRewardAmount() {
            return 0;
        }

        public @Nullable String GetRewardCurrency() {
            return null;
        }

        public abstract @Nullable ResponseInfo GetResponseInfo();

        /**
         * Deliberately empty for formats that don't depend on the player ID. Only
         * RewardedVideoUnit reacts to it.
         */
        public void SetPlayerId(@Nullable String playerId) {
        }

        public AdUnit(AdUnitId id) {
            this.id = id;
        }

        /**
         * Clears ad first, so IsLoaded turns false at once and an older ad cannot be shown while
         * the new request runs. isObsolete is reset because the new request is made under the
         * current state.
         */
        public void Load() {
            synchronized (this) {
                ad = null;
                isLoading = true;
                isObsolete = false;
            }
            // DoLoad needs the Activity and must run on the UI thread. It runs under the unit's
            // monitor, so the subclass sees a consistent ad and set of flags.
            GetAdSystem().GetActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (AdUnit.this) {
                        DoLoad();
                    }
                }
            });
        }

        /**
         * Always returns true, because it only queues the attempt. A failure to start arrives as
         * OnVideoOpenFailed from the runnable, and later outcomes arrive through the content
         * callbacks. isShowing is set first so that ResetIfObsolete cannot drop the ad before the
         * runnable runs.
         */
        public boolean Show() {
            synchronized (this) {
                isShowing = true;
            }
            GetAdSystem().GetActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (AdUnit.this) {
                        if (!DoShow()) {
                            isShowing = false;
                            Map<String, String> params = GetCommonAdditionalParams();
                            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                                @Override
                                public void perform(@NonNull Video.IVideo item) {
                                    item.OnVideoOpenFailed(Parameters.EProviders.ADMOB, GetId(), params);
                                }
                            });
                        }
                    }
                }
            });
            return true;
        }

        public boolean IsLoading() {
            return isLoading;
        }

        public boolean IsLoaded() {
            synchronized (this) {
                return ad != null;
            }
        }

        public boolean IsShowing() {
            return isShowing;
        }

        public @NonNull AdUnitId GetId() {
            return id;
        }

        /**
         * Drops the ad when it is marked obsolete, or when it is loaded and at least
         * expirationPeriodInHours old, but never while it is showing. For example, an ad loaded at
         * T and checked at T + 5 h is 18,000,000 ms old, which is at least 14,400,000 ms, so it is
         * cleared. Nothing reloads here.
         */
        public void ResetIfObsolete() {
            synchronized (this) {
                if ((isObsolete || IsLoaded() && !WasLoadTimeLessThanNHoursAgo(expirationPeriodInHours))
                        && !isShowing) {
                    ad = null;
                    isObsolete = false;
                }
            }
        }

        /**
         * n is a long, so n * 3600 * 1000 is computed in long arithmetic. n = 4 gives 14,400,000.
         * With loadTime still 0, the difference equals the current epoch time and the result is
         * false.
         */
        public boolean WasLoadTimeLessThanNHoursAgo(long n) {
            return ((new Date()).getTime() - loadTime < n * 3600 * 1000);
        }

        /**
         * Copies the staging map and sets it to null under the monitor, so each pair produces
         * exactly one event even if the impression and paid callbacks race. Listeners run outside
         * the monitor and receive the copy.
         */
        public void SendAdImpressionEvent() {
            final Map<String, String> params;

            synchronized (this) {
                if (adImpressionParams == null) {
                    return;
                }

                params = new HashMap<>(adImpressionParams);
                adImpressionParams = null;
            }

            // Set only when onPaidEvent never filled precision, for example when an impression is
            // flushed on dismiss without any revenue data.
            if (!params.containsKey("precision")) {
                params.put("precision", "9");
            }

            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                @Override
                public void perform(@NonNull Video.IVideo item) {
                    item.OnVideoImpressionSuccess(Parameters.EProviders.ADMOB, GetId(), params);
                }
            });
        }

        /**
         * Sends whichever half of the pair has arrived. The callers clear ad first, after which
         * onAdImpression and onPaidEvent for that ad return early, so the pair could not be
         * completed anyway.
         */
        public void FlushAdImpressionEvent() {
            if (adImpressionParams != null) {
                SendAdImpressionEvent();
            }
        }

        /**
         * Each key is added only when its value exists. With no ad loaded the map is empty, and
         * this is what the dismiss and show-failure events carry, since they clear the ad before
         * building params.
         */
        public @NonNull Map<String, String> GetCommonAdditionalParams() {
            Map<String, String> params = new HashMap<String, String>();

            String mediationProvider = GetMediationAdapterClassName();
            if (mediationProvider != null) {
                params.put("mediation_provider", mediationProvider);
            }

            ResponseInfo responseInfo = GetResponseInfo();
            if (responseInfo != null) {
                String responseId = responseInfo.getResponseId();
                if (responseId != null) {
                    params.put("response_id", responseId);
                }
            }

            return params;
        }

        /**
         * Normalized name of the serving adapter; for example,
         * "…applovin.AppLovinMediationAdapter" gives "APPLOVIN". It is null while no ad or
         * response info is present.
         */
        public @Nullable String GetMediationProviderName() {
            return ExtractProviderNameFromAdapter(GetMediationAdapterClassName());
        }

        public @Nullable String GetMediationAdapterClassName() {
            ResponseInfo responseInfo = GetResponseInfo();
            return responseInfo != null ? responseInfo.getMediationAdapterClassName() : null;
        }

        /**
         * Clears the ad and both flags before the flush and the notification. Listeners therefore
         * get empty params, and the unit reports not loaded until the next Load.
         */
        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            synchronized (this) {
                ad = null;
                isShowing = false;
                isObsolete = false;
            }

            Log.e("AdSystem: Video", "AdMob: Failed to show ad " + GetId() + ", error code: " + adError.getCode() + ", reason: " + adError.getCause());

            FlushAdImpressionEvent();

            Map<String, String> params = GetCommonAdditionalParams();

            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                @Override
                public void perform(@NonNull Video.IVideo item) {
                    item.OnVideoOpenFailed(Parameters.EProviders.ADMOB, GetId(), params);
                }
            });
        }

        /**
         * Show has already set isShowing. This only reports the open, and because ad is still set,
         * the params carry this ad's adapter class and response ID.
         */
        @Override
        public void onAdShowedFullScreenContent() {
            Map<String, String> params = GetCommonAdditionalParams();
            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                @Override
                public void perform(@NonNull Video.IVideo item) {
                    item.OnVideoOpen(Parameters.EProviders.ADMOB, GetId(), params);
                }
            });
        }

        /**
         * The order is: reset the state, flush any pending impression, then send OnVideoClose. A
         * waiting impression event therefore reaches listeners before the close. The close params
         * are built after ad is cleared and so are empty.
         */
        @Override
        public void onAdDismissedFullScreenContent() {
            synchronized (this) {
                ad = null;
                isShowing = false;
                isObsolete = false;
            }

            FlushAdImpressionEvent();

            Map<String, String> params = GetCommonAdditionalParams();
            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                @Override
                public void perform(@NonNull Video.IVideo item) {
                    item.OnVideoClose(Parameters.EProviders.ADMOB, GetId(), params);
                }
            });
        }

        /**
         * Called when an impression is recorded for an ad.
         */
        @Override
        public void onAdImpression() {
            // Returns early once ad is cleared. It stages the format, ad source ID, response ID
            // and provider name. From the adapter responses it stores the credentials of the first
            // one without an error, parsed through Utils.JSONParse and JSONEmptyIfNull, and the
            // loop stops there.
            boolean alreadyPreparedParams;

            synchronized (this) {
                if (ad == null) {
                    return;
                }

                // Captured before the map is created. True means onPaidEvent has already staged
                // its half, so this call completes the pair and must send it.
                alreadyPreparedParams = adImpressionParams != null;

                if (adImpressionParams == null) {
                    adImpressionParams = new HashMap<>();
                }

                adImpressionParams.put("adFormat", GetFormat());

                ResponseInfo responseInfo = GetResponseInfo();

                if (responseInfo != null) {
                    AdapterResponseInfo loadedAdapterResponseInfo = responseInfo.getLoadedAdapterResponseInfo();
                    String adSourceId = loadedAdapterResponseInfo != null ? loadedAdapterResponseInfo.getAdSourceId() : "";
                    adImpressionParams.put("adSourceId", adSourceId);
                    String responseId = responseInfo.getResponseId();
                    adImpressionParams.put("responseId", responseId != null ? responseId : "");
                    String mediatedProvider = GetMediationProviderName();
                    adImpressionParams.put("mediatedProvider", mediatedProvider != null ? mediatedProvider : "");

                    List<AdapterResponseInfo> adapterResponses = responseInfo.getAdapterResponses();

                    for (AdapterResponseInfo adapterResponse : adapterResponses) {
                        if (adapterResponse.getAdError() == null) {
                            JSONObject adapterResponseJSON = Utils.JSONParse(adapterResponse.getCredentials());

                            adapterResponseJSON = Utils.JSONEmptyIfNull(adapterResponseJSON);
                            adImpressionParams.put("credentials", adapterResponseJSON.toString());
                            break;
                        }
                    }
                }
            }

            // Sent outside the monitor. SendAdImpressionEvent takes the monitor again itself and
            // sends only if the map is still there.
            if (alreadyPreparedParams) {
                SendAdImpressionEvent();
            }
        }

        /**
         * Stages the revenue data for the impression event and also sends a separate revenue
         * event. For example, an AdValue of 1,250 micros in USD gives valueInMicros "1250" and
         * currencyCode "USD" in the impression params, and revenueValueInMicros 1250L in the
         * revenue event.
         */
        @Override
        public void onPaidEvent(@NonNull AdValue adValue) {
            boolean alreadyPreparedParams;
            long preciseRevenueValueInMicros;
            String adSourceName;
            String preciseRevenueCurrency;

            synchronized (this) {
                if (ad == null) {
                    return;
                }

                alreadyPreparedParams = adImpressionParams != null;

                if (adImpressionParams == null) {
                    adImpressionParams = new HashMap<>();
                }

                preciseRevenueValueInMicros = adValue.getValueMicros();
                preciseRevenueCurrency = adValue.getCurrencyCode();
                int precision = adValue.getPrecisionType();

                adImpressionParams.put("valueInMicros", String.valueOf(preciseRevenueValueInMicros));
                adImpressionParams.put("currencyCode", preciseRevenueCurrency);
                adImpressionParams.put("precision", String.valueOf(precision));

                ResponseInfo responseInfo = GetResponseInfo();
                AdapterResponseInfo loadedAdapterResponseInfo;
                if (
                        responseInfo != null
                                && (loadedAdapterResponseInfo = responseInfo.getLoadedAdapterResponseInfo())
                                != null
                ) {
                    adSourceName = loadedAdapterResponseInfo.getAdSourceName();
                } else {
                    adSourceName = null;
                }
            }   // synchronized (this) {

            // Same pairing rule as in onAdImpression: only the second callback of the pair sends
            // the event.
            if (alreadyPreparedParams) {
                SendAdImpressionEvent();
            }

            // The revenue event is sent on every paid event that has an ad source name,
            // independent of the impression pairing. It goes to the communicator's EVENTS module
            // under provider ADJUST with event name "__AdRevenue". It is skipped when that module
            // isn't registered.
            if (adSourceName != null) {
                Events events = (Events) AdSystem.GetInstance().GetCommunicator().GetModule(Parameters.EModule.GetName(Parameters.EModule.EVENTS));
                if (events != null) {
                    Map<String, Object> revenueParams = new HashMap<>();
                    revenueParams.put("revenueValueInMicros", preciseRevenueValueInMicros);
                    revenueParams.put("revenueCurrency", preciseRevenueCurrency);
                    revenueParams.put("revenueNetwork", adSourceName);
                    events.SendEvent(Parameters.EProviders.ADJUST.asInt(), "__AdRevenue", new HashMap<String, String>(), revenueParams);
                }
            }
        }
    }

    /**
     * Calls the static IronSource.onResume(Activity) through reflection. Any reflective failure is
     * rethrown as a RuntimeException, so a changed signature shows up at the first resume.
     */
    @Override
    public void OnResume() {
        try {
            final Class<IronSource> clazz = IronSource.class;
            final Method onResumeMethod = clazz.getMethod("onResume", Activity.class);
            onResumeMethod.invoke(null, GetAdSystem().GetActivity());    // static method, so invoked on null
        } catch (Exception e) {
            // Not swallowing. We're calling into an API via reflection, don't know what's there
            e.printStackTrace();
            throw new RuntimeException("AdSystem: AdMob.OnResume: Exception while passing OnResume event to ironSource API via reflection. Probably API has changed.", e);
        }
    }

    /**
     * The pause counterpart of OnResume: it calls the static onPause(Activity) through reflection
     * and has the same rethrow behavior.
     */
    @Override
    public void OnPause() {
        try {
            final Class<IronSource> clazz = IronSource.class;
            final Method onPauseMethod = clazz.getMethod("onPause", Activity.class);
            onPauseMethod.invoke(null, GetAdSystem().GetActivity());    // static method, so invoked on null
        } catch (Exception e) {
            // Not swallowing. We're calling into an API via reflection, don't know what's there
            e.printStackTrace();
            throw new RuntimeException("AdSystem: AdMob.OnPause: Exception while passing OnPause event to ironSource API via reflection. Probably API has changed.", e);
        }
    }

    /**
     * Test mode can change at runtime. RefreshTestModeStatus clears and then possibly re-registers
     * the test device, so switching test mode off also removes the device from the SDK's test
     * list.
     */
    @Override
    public void OnTestModeChanged(boolean isTestMode) {
        RefreshTestModeStatus();
    }

    @Override
    public void VideoAddListener(@NonNull final Video.IVideo listener) {
        iVideoListeners.Add(listener);
    }

    @Override
    public void VideoRemoveListener(@NonNull final Video.IVideo listener) {
        iVideoListeners.Remove(listener);
    }

    /**
     * Player ID updates go through the service so that the outer playerId field is written in its
     * OnPlayerIdChanged override.
     */
    @Override
    public void VideoOnPlayerIdChanged(@Nullable String playerId) {
        adUnitsService.OnPlayerIdChanged(playerId);
    }

    @Override
    public @NonNull String GetServiceName() {
        return GetName();
    }

    @Override
    public void SetVideoUnitIds(@NonNull List<AdUnitId> videoIds) {
        adUnitsService.SetAdUnitIds(videoIds);
    }

    @Override
    public boolean IsInitializedForVideos() {
        return initialized;
    }

    @Override
    public void VideoLoad(@Nullable AdUnitId adUnitId) {
        adUnitsService.Load(adUnitId);
    }

    @Override
    public boolean VideoShow(@Nullable AdUnitId adUnitId) {
        return adUnitsService.Show(adUnitId);
    }

    @Override
    public boolean VideoAvailable(@Nullable AdUnitId adUnitId) {
        return adUnitsService.IsAvailable(adUnitId);
    }

    @Override
    public @Nullable String GetRewardCurrency(@Nullable AdUnitId adUnitId) {
        return adUnitsService.GetRewardCurrency(adUnitId);
    }

    @Override
    public float GetRewardAmount(@Nullable AdUnitId adUnitId) {
        return adUnitsService.GetRewardAmount(adUnitId);
    }

    /**
     * Only resumes the existing view, posted to the layout's UI queue. It does not load an ad;
     * BannersRefresh does that.
     */
    @Override
    public void BannersShow() {
        View layout = GetAdSystem().GetBannersLayout();
        if (layout != null && adMobView != null) {
            layout.post(new Runnable() {
                @Override
                public void run() {
                    adMobView.resume();
                }
            });
        }
    }

    /**
     * Pauses the view on the UI queue. The view is also created paused, so it stays inert until
     * BannersShow.
     */
    @Override
    public void BannersHide() {
        View layout = GetAdSystem().GetBannersLayout();
        if (layout != null && adMobView != null) {
            layout.post(new Runnable() {
                @Override
                public void run() {
                    adMobView.pause();
                }
            });
        }
    }

    /**
     * Requests a fresh banner ad. The result comes back to the AdListener set in InitAdMob, which
     * updates bannerAvailable and notifies the banner listeners.
     */
    @Override
    public void BannersRefresh() {
        View layout = GetAdSystem().GetBannersLayout();
        if (layout != null && adMobView != null) {
            layout.post(new Runnable() {
                @Override
                public void run() {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adMobView.loadAd(adRequest);
                }
            });
        }
    }

    @Override
    public boolean BannersAvailable() {
        return bannerAvailable;
    }

    /**
     * Null before the banner setup in InitAdMob has run, or when banners are not enabled by
     * ADMOB_FLAGS.
     */
    @Override
    public View BannersGetView() {
        return adMobView;
    }

    @Override
    public void BannersAddListener(@NonNull final Banners.IBanners iBanners) {
        iBannersListeners.add(new WeakReference<Banners.IBanners>(iBanners));
    }

    /**
     * Passes Utils.ForEach a predicate that matches the given listener by reference identity.
     */
    @Override
    public void BannersRemoveListener(@NonNull final Banners.IBanners iBanners) {
        Utils.ForEach(iBannersListeners, new Utils.Action<Banners.IBanners>() {
            @Override
            public boolean perform(Banners.IBanners item) {
                return item == iBanners;
            }
        });
    }

    /**
     * Fills a diagnostics object with the IDs, the player ID ("-" when unset), the active
     * providers, the status and the SDK version, then adds the sections from the Write* helpers.
     * The status combines the banner view and the init flag: both give "initialized", only the
     * view gives "banners-initialized", only init gives "video-initialized", and neither gives
     * "not-initialized".
     */
    @Override
    public @NonNull JSONObject GetParameters(@NonNull JSONObject parameters) {
        parameters = Utils.JSONEmptyIfNull(parameters);

        Utils.JSONPut(parameters, "App ID", appId);
        Utils.JSONPut(parameters, "Banners ad unit ID", this.parameters.get(Parameters.EKey.ADMOB_BANNERS_AD_UNIT_ID));

        Utils.JSONPut(parameters, "Video ad unit IDs", adUnitsService.GetAllAdUnitIdsJson());

        Utils.JSONPut(parameters, "Player ID", playerId != null ? playerId : "-");

        // Register any mediated providers that didn't load ad units yet. The SDK answers only
        // once initialized.
        if (initialized) {
            // Adapters that are READY in the SDK's status map are recorded even if they haven't
            // served an ad yet. The set ignores repeats from earlier calls.
            for (Map.Entry<String, AdapterStatus> mediatingAdapterWithStatus : MobileAds.getInitializationStatus().getAdapterStatusMap().entrySet()) {
                if (mediatingAdapterWithStatus.getValue().getInitializationState() == AdapterStatus.State.READY) {
                    RegisterActiveMediatedProvider(mediatingAdapterWithStatus.getKey());
                }
            }
        }

        // Locks the same monitor as RegisterActiveMediatedProvider, so the set isn't changed while
        // JSONPut reads it.
        synchronized (activeMediatedProviders) {
            Utils.JSONPut(parameters, "Active mediated providers", activeMediatedProviders);
        }

        Utils.JSONPut(parameters, "Status", adMobView != null ? (initialized ? "initialized" : "banners-initialized") :
                (initialized ? "video-initialized" : "not-initialized"));

        Utils.JSONPut(parameters, "Version", MobileAds.getVersion().toString());

        WriteGDPRConsentStatusToJson(parameters);

        WriteConnectedModulesToJson(parameters);

        WriteMediatedProvidersVersionsToJson(parameters);

        WriteMediationAdaptersVersionsToJson(parameters);

        return parameters;
    }

    @Override
    public void OnGDPRConsentInfoLoaded() {
        // Initialization starts only if the privacy module already allows ad requests. Otherwise
        // it is left to OnGDPRConsentPopupClosed or the error path.
        if (GetAdSystem().GetPrivacy().CanRequestAds()) {
            InitAdMob();

        }
    }

    @Override
    public void OnGDPRConsentInfoLoadError(FormError error) {
        // On a consent load error, initialization goes ahead without checking CanRequestAds.
        InitAdMob();
    }

    @Override
    public void OnGDPRConsentPopupClosed() {

        // Pass the updated consent to the mediated providers
        PassGDPRConsentToMediationProviders();

        if (GetAdSystem().GetPrivacy().CanRequestAds()) {
            InitAdMob();
        }
    }

    /**
     * Null names are skipped. Otherwise the name is normalized before it is added:
     * "com.google.ads.mediation.unity.UnityMediationAdapter" keeps "UnityMediationAdapter", loses
     * "Adapter" and "Mediation", and is stored as "UNITY".
     */
    final void RegisterActiveMediatedProvider(final @Nullable String mediatingAdapterClassName) {
        if (mediatingAdapterClassName == null) {
            return;
        }

        String mediatedProviderName = ExtractProviderNameFromAdapter(mediatingAdapterClassName);

        // Just bookkeeping
        synchronized (activeMediatedProviders) {
            activeMediatedProviders.add(mediatedProviderName);
        }
    }

    /**
     * Turns two privacy values into each mediated SDK's own consent call. The first is
     * personalized, meaning the Google ads configuration is PERSONALIZED. The second is
     * gdprApplies, meaning the consent status is not NOT_REQUIRED; only the InMobi block uses it.
     * Each block first probes for the SDK and skips it if the probe fails. After the probe, a
     * reflective failure is rethrown as a RuntimeException, which also stops the remaining blocks.
     */
    final void PassGDPRConsentToMediationProviders() {
        final boolean privacyStatusAsBoolean = GetAdSystem().GetPrivacy().GetGoogleAdsConfiguration() == Privacy.EGoogleAdsConfiguration.PERSONALIZED;
        final boolean gdprApplies = GetAdSystem().GetPrivacy().GetGDPRConsentStatus() != Privacy.EGDPRConsentStatus.NOT_REQUIRED;

        // CHARTBOOST
        // Using reflection
        //
        try {
            Class<?> clazz = null;
            try {
                // Looked up by name, so a missing class throws ClassNotFoundException, which is
                // caught here and leaves clazz null.
                clazz = Class.forName("com.chartboost.sdk.Chartboost");
            } catch (Exception e) {
                // (and below) Swallowing: just checking if class is available
            }

            if (clazz != null) {
                // The consent value is an enum constant of GDPR$GDPR_CONSENT, chosen by name and
                // read through Field.get(null) because it is static.
                final String personalizationStatusJavaName = privacyStatusAsBoolean ? "BEHAVIORAL" : "NON_BEHAVIORAL";

                Class<?> gdprConsentClass = Class.forName("com.chartboost.sdk.privacy.model.GDPR$GDPR_CONSENT");
                Field personalizationStatusFieldFromGDPRConsentClass = gdprConsentClass.getField(personalizationStatusJavaName);
                Object personalizationStatusObjectFromGDPRConsentClass = personalizationStatusFieldFromGDPRConsentClass.get(null);

                Class<?> gdprClass = Class.forName("com.chartboost.sdk.privacy.model.GDPR");
                Constructor<?> gdprConstructor = gdprClass.getConstructor(gdprConsentClass);
                // The GDPR object is built from that constant and passed as the DataUseConsent
                // argument of the static addDataUseConsent(Context, DataUseConsent) call, together
                // with the AdSystem activity.
                Object gdpr = gdprConstructor.newInstance(personalizationStatusObjectFromGDPRConsentClass);

                Class<?> dataUseConsentClass = Class.forName("com.chartboost.sdk.privacy.model.DataUseConsent");

                Method addDataUseConsentMethod = clazz.getMethod("addDataUseConsent", Context.class, dataUseConsentClass);
                addDataUseConsentMethod.invoke(null, AdSystem.GetInstance().GetActivity(), gdpr);
            }
        } catch (Exception e) {
            // Not swallowing. We're calling into an API via reflection, don't know what's there
            e.printStackTrace();
            throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception while accessing Chartboost API via reflection. Probably API has changed.", e);
        }

        // INNERACTIVE
        // Using reflection
        //
        try {
            Class<?> clazz = null;
            try {
                clazz = InneractiveAdManager.class;
            } catch (Exception e) {
            }

            if (clazz != null) {
                // Static setGdprConsent(boolean). The same value is also stored in
                // gdprConsentStatuses, which is the only source WriteGDPRConsentStatusToJson uses
                // for this SDK.
                Method m = clazz.getMethod("setGdprConsent", Boolean.TYPE);
                m.invoke(null, privacyStatusAsBoolean);
                gdprConsentStatuses.put(EMediatedProviders.DT_EXCHANGE, privacyStatusAsBoolean);
            }
        } catch (Exception e) {
            // Not swallowing. We're calling into an API via reflection, don't know what's there
            e.printStackTrace();
            throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception while accessing DT Exchange API via reflection. Probably API has changed.", e);
        }

        // HYPRMX
        // Using reflection
        //
        try {
            Class<?> clazz = null;
            try {
                // Reading INSTANCE forces the class to initialize as part of the probe.
                clazz = HyprMX.class;           // first, checking if the class at all is available
                final HyprMX dummy = HyprMX.INSTANCE;
            } catch (Exception e) {
                clazz = null;
            }

            if (clazz != null) {
                final HyprMXAdapterConfiguration adapterClassInstance = HyprMXAdapterConfiguration.INSTANCE;

                Class<?> adapterInstanceClass = HyprMXAdapterConfiguration.class;
                // The singleton is fetched through its INSTANCE field. setHasUserConsent takes a
                // boxed Boolean, which is why the lookup uses Boolean.class rather than
                // Boolean.TYPE.
                Field instanceFieldFromAdapter = adapterInstanceClass.getField("INSTANCE");
                Object adapterInstance = instanceFieldFromAdapter.get(null);

                clazz = HyprMXAdapterConfiguration.class;
                Method setHasUserConsentMethod = clazz.getMethod("setHasUserConsent", Boolean.class);
                setHasUserConsentMethod.invoke(adapterInstance, privacyStatusAsBoolean);
                gdprConsentStatuses.put(EMediatedProviders.HYPRMX, privacyStatusAsBoolean);
            }
        } catch (Exception e) {
            // Not swallowing. We're calling into an API via reflection, don't know what's there
            e.printStackTrace();
            throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception while accessing HyprMX API via reflection. Probably API has changed.", e);
        }

        // INMOBI
        // Using reflection: builds a consent object keyed by InMobiSdk's GDPR constants and passes it to
        // InMobiConsent.updateGDPRConsent()
        //
        try {
            Class inMobiSdkClass = null;
            try {
                inMobiSdkClass = InMobiSdk.class;
                final InMobiSdk dummy = InMobiSdk.INSTANCE;
            } catch (Exception e) {
                inMobiSdkClass = null;
            }

            if (inMobiSdkClass != null) {
                Class inMobiConsentClass = InMobiConsent.class;
                final Method updateConsentMethod = inMobiConsentClass.getMethod("updateGDPRConsent", JSONObject.class);

                JSONObject consentObj = new JSONObject();

                // The keys are read from the SDK's own constants rather than written out here. For
                // example, with gdprApplies true and no personalization, the object is
                // {appliesKey: "1", availableKey: false}.
                final Field inMobiGDPRAppliesField = inMobiSdkClass.getField("IM_GDPR_CONSENT_GDPR_APPLIES");
                final String inMobiGDPRAppliesKey = (String) inMobiGDPRAppliesField.get(null);
                final Field inMobiGDPRAvailableField = inMobiSdkClass.getField("IM_GDPR_CONSENT_AVAILABLE");
                final String inMobiGDPRAvailableKey = (String) inMobiGDPRAvailableField.get(null);

                // The GDPR-applies key gets "1" or "0" from gdprApplies. The
                // consent-available key gets the personalization flag as a boolean.
                // WriteGDPRConsentStatusToJson reads both keys back with the same meaning.
                consentObj.put(inMobiGDPRAppliesKey, gdprApplies ? "1" : "0");
                consentObj.put(inMobiGDPRAvailableKey, privacyStatusAsBoolean);
                updateConsentMethod.invoke(null, consentObj);
            }
        } catch (Exception e) {
            // Not swallowing. We're calling into an API via reflection, don't know what's there
            e.printStackTrace();
            throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception while accessing InMobi API via reflection. Probably API has changed.", e);
        }

        // MINTEGRAL
        // Using reflection
        //
        try {
            Class<?> clazz = null;
            try {
                clazz = MBridgeSDK.class;
            } catch (Exception e) {
            }

            if (clazz != null) {
                // setConsentStatus is an instance method, so it is called on the object returned
                // by MBridgeSDKFactory.getMBridgeSDK() rather than on the probed class.
                final Method getMBridgeSdkMethod = MBridgeSDKFactory.class.getMethod("getMBridgeSDK");
                final Object sdk = getMBridgeSdkMethod.invoke(null);

                final String switchFieldName = privacyStatusAsBoolean ? "IS_SWITCH_ON" : "IS_SWITCH_OFF";
                // The int passed on is read from MBridgeConstans by the constant name chosen from
                // the personalization flag.
                final int switchValue = MBridgeConstans.class.getField(switchFieldName).getInt(null);

                Method setConsentStatusMethod = clazz.getMethod("setConsentStatus", Context.class, Integer.TYPE);
                setConsentStatusMethod.invoke(sdk, AdSystem.GetInstance().GetActivity(), switchValue);
            }
        } catch (Exception e) {
            // Not swallowing. We're calling into an API via reflection, don't know what's there
            e.printStackTrace();
            throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception while accessing Mintegral API via reflection. Probably API has changed.", e);
        }

        // UNITY ADS
        // Using reflection
        //
        try {
            Class<?> clazz = null;
            try {
                clazz = UnityAds.class; final UnityAds dummy1 = UnityAds.INSTANCE;  // checking if classes are okay
            } catch (Exception e) {
                clazz = null;
            }

            if (clazz != null) {
                // The MetaData is built with the activity, receives the "gdpr.consent" boolean and
                // is committed. The value is also stored in gdprConsentStatuses for reporting.
                Constructor<?> metaDataConstructor = MetaData.class.getConstructor(Context.class);
                Object metaData = metaDataConstructor.newInstance(AdSystem.GetInstance().GetActivity());
                Method setMethod = MetaData.class.getMethod("set", String.class, Object.class);
                setMethod.invoke(metaData, "gdpr.consent", privacyStatusAsBoolean);

                Method commitMethod = MetaData.class.getMethod("commit");
                commitMethod.invoke(metaData);

                gdprConsentStatuses.put(EMediatedProviders.UNITY_ADS, privacyStatusAsBoolean);
            }
        } catch (Exception e) {
            // Not swallowing. We're calling into an API via reflection, don't know what's there
            e.printStackTrace();
            throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception while accessing Unity Ads API via reflection. Probably API has changed.", e);
        }

        // VUNGLE
        // Using reflection
        //
        try {
            Class<?> clazz = null;
            try {
                clazz = VunglePrivacySettings.class; final VunglePrivacySettings dummy = VunglePrivacySettings.INSTANCE;
            } catch (Exception e) {
                clazz = null;
            }

            if (clazz != null) {
                // Static setGDPRStatus(boolean, String). The second argument is passed as the
                // literal shown.
                Method setGDPRStatusMethod = VunglePrivacySettings.class.getMethod("setGDPRStatus", Boolean.TYPE, String.class);
                setGDPRStatusMethod.invoke(null, privacyStatusAsBoolean, "1.0.0");
            }
        } catch (Exception e) {
            // Not swallowing. We're calling into an API via reflection, don't know what's there
            e.printStackTrace();
            throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception while accessing Vungle API via reflection. Probably API has changed.", e);
        }


        // PANGLE
        // Using reflection
        //
        try {
            Class<?> clazz = null;
            try {
                clazz = PAGConfig.class;
            } catch (Exception e) {
            }

            if (clazz != null) {
                // The constant name is chosen by the flag, its int value is read from
                // PAGGDPRConsentType, and it is passed to the static
                // PAGConfig.setGDPRConsent(int). Method.invoke unboxes the Integer for the int
                // parameter.
                final String permissionString = privacyStatusAsBoolean ?
                        "PAG_GDPR_CONSENT_TYPE_CONSENT" :    // consent
                        "PAG_GDPR_CONSENT_TYPE_NO_CONSENT"   // no consent
                ;

                Class<?> consentTypeClass = null;
                try {
                    consentTypeClass = PAGConstant.PAGGDPRConsentType.class;
                } catch (Exception e) {
                }

                Field permissionField = consentTypeClass.getField(permissionString);
                Object permission = permissionField.get(null);

                Method setGDPRConsentMethod = clazz.getMethod("setGDPRConsent", Integer.TYPE);
                setGDPRConsentMethod.invoke(null, permission);
            }
        } catch (Exception e) {
            // Not swallowing. We're calling into an API via reflection, don't know what's there
            e.printStackTrace();
            throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception while accessing Pangle API via reflection. Probably API has changed.", e);
        }
    }

    /**
     * Reports each mediated SDK's consent as YES, NO, UNKNOWN or N_A. It reads consent back where
     * the SDK has a getter and uses gdprConsentStatuses where it doesn't. The nested object is
     * stored as a string under "GDPR consent status". The DT Exchange and HyprMX blocks swallow
     * their exceptions, while the reflective reads for Chartboost, InMobi, Mintegral, Vungle and
     * Pangle rethrow.
     */
    private void WriteGDPRConsentStatusToJson(@NonNull JSONObject json) {
        JSONObject gdprConsentStatusJson = new JSONObject();

        // The entry for the ad network itself is the name of the privacy module's Google ads
        // configuration.
        Utils.JSONPut(gdprConsentStatusJson, "AdMob", AdSystem.GetInstance().GetPrivacy().GetGoogleAdsConfiguration().GetName());

        boolean successfullyAssignedToAppLovin = true;
        try {
            // Reading VERSION only probes for the SDK. No consent is passed to it, so the entry is
            // a fixed N_A.
            @NonNull String appLovinVersion = AppLovinSdk.VERSION;
        }
        catch (Exception e) {
            successfullyAssignedToAppLovin = false;
        }
        if (successfullyAssignedToAppLovin) {
            Utils.JSONPut(gdprConsentStatusJson, "AppLovin", "N_A");
        }

        // CHARTBOOST
        // Using reflection
        //
        String chartboostGDPRConsentStatus;
        try {
            Class<?> clazz = null;
            try {
                clazz = Class.forName("com.chartboost.sdk.Chartboost");
            } catch (Exception e) {
            }

            if (clazz != null) {
                Method getDataUseConsentMethod = clazz.getMethod("getDataUseConsent", Context.class, String.class);
                Object dataUseConsent = getDataUseConsentMethod.invoke(null, AdSystem.GetInstance().GetActivity(), "gdpr");

                Class<?> gdprClass = Class.forName("com.chartboost.sdk.privacy.model.GDPR");
                Method getConsentMethod = gdprClass.getMethod("getConsent");
                String consent = (String) getConsentMethod.invoke(dataUseConsent);

                // The consent string is mapped as "1" to YES and "0" to NO; any other value gives
                // UNKNOWN.
                if (consent.equals("1")) {
                    chartboostGDPRConsentStatus = "YES";
                } else if (consent.equals("0")) {
                    chartboostGDPRConsentStatus = "NO";
                } else {
                    chartboostGDPRConsentStatus = "UNKNOWN";
                }

                Utils.JSONPut(gdprConsentStatusJson, "Chartboost", chartboostGDPRConsentStatus);
            }
        } catch (Exception e) {
            // Not swallowing. We're calling into an API via reflection, don't know what's there
            e.printStackTrace();
            throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception while accessing Chartboost API via reflection. Probably API has changed.", e);
        }

        // INNERACTIVE
        // Using the previously passed value
        //
        String inneractiveGDPRConsentStatus;
        try {
            Class<?> clazz = null;
            try {
                clazz = InneractiveAdManager.class;
            } catch (Exception e) {
            }

            if (clazz != null) {
                // UNKNOWN until PassGDPRConsentToMediationProviders has stored a value for this
                // SDK.
                Boolean gdprConsentStatusAsBooleanOrNull = gdprConsentStatuses.get(EMediatedProviders.DT_EXCHANGE);
                if (gdprConsentStatusAsBooleanOrNull != null) {
                    inneractiveGDPRConsentStatus = gdprConsentStatusAsBooleanOrNull ? "YES" : "NO";
                } else {
                    inneractiveGDPRConsentStatus = "UNKNOWN";
                }
                Utils.JSONPut(gdprConsentStatusJson, "DT Exchange", inneractiveGDPRConsentStatus);
            }
        } catch (Exception e) {
            // Swallowing since just checking if class is available
        }

        // FACEBOOK AUDIENCE NETWORK
        //
        try {
            // A fixed N_A, since no consent is passed to this SDK.
            Utils.JSONPut(gdprConsentStatusJson, "Facebook Audience Network", "N_A");
        } catch (Exception e) {
            // Swallowing
        }

        // HYPRMX
        // Using the previously passed value
        //
        String hyprmxGDPRConsentStatus;
        try {
            Class<?> clazz = null;
            final Object dummy;
            try {
                clazz = HyprMX.class;
                dummy = HyprMX.INSTANCE;
            } catch (Exception e) {
                clazz = null;
            }

            if (clazz != null) {
                // Same stored-value rule as DT Exchange: UNKNOWN until consent has been passed
                // once.
                Boolean gdprConsentStatusAsBooleanOrNull = gdprConsentStatuses.get(EMediatedProviders.HYPRMX);
                if (gdprConsentStatusAsBooleanOrNull != null) {
                    hyprmxGDPRConsentStatus = gdprConsentStatusAsBooleanOrNull ? "YES" : "NO";
                } else {
                    hyprmxGDPRConsentStatus = "UNKNOWN";
                }
                Utils.JSONPut(gdprConsentStatusJson, "HyprMX", hyprmxGDPRConsentStatus);
            }
        } catch (Exception e) {
            // Swallowing since just checking if class is available
        }

        // INMOBI
        // Using reflection: reads the consent object kept by InMobiConsent
        //
        String inMobiGDPRConsentStatus;
        try {
            Class<?> inMobiSdkClass = null;
            Object dummy;
            try {
                inMobiSdkClass = InMobiSdk.class;
                dummy = InMobiSdk.INSTANCE;
            } catch (Exception e) {
                inMobiSdkClass = null;
            }

            if (inMobiSdkClass != null) {
                inMobiGDPRConsentStatus = "UNKNOWN";

                // IM_GDPR_CONSENT_GDPR_APPLIES = "1" => GDPR applies, IM_GDPR_CONSENT_AVAILABLE holds the consent
                //                              = "0" => GDPR doesn't apply
                Method getConsentObjMethod = InMobiConsent.class.getDeclaredMethod("getConsentObj");
                getConsentObjMethod.setAccessible(true);
                JSONObject consentObj = (JSONObject) getConsentObjMethod.invoke(null);

                if (consentObj != null) {
                    final Field inMobiGDPRAppliesField = inMobiSdkClass.getField("IM_GDPR_CONSENT_GDPR_APPLIES");
                    final String inMobiGDPRAppliesKey = (String) inMobiGDPRAppliesField.get(null);
                    final Field inMobiGDPRAvailableField = inMobiSdkClass.getField("IM_GDPR_CONSENT_AVAILABLE");
                    final String inMobiGDPRAvailableKey = (String) inMobiGDPRAvailableField.get(null);

                    if (consentObj.has(inMobiGDPRAppliesKey) && consentObj.has(inMobiGDPRAvailableKey)) {
                        final String inMobiGDPRAppliesValue = consentObj.getString(inMobiGDPRAppliesKey);
                        final boolean inMobiGDPRAvailableValue = consentObj.getBoolean(inMobiGDPRAvailableKey);
                        if (inMobiGDPRAppliesValue.equals("0")) {
                            inMobiGDPRConsentStatus = "N_A";
                        } else if (inMobiGDPRAppliesValue.equals("1")) {
                            inMobiGDPRConsentStatus = inMobiGDPRAvailableValue ? "YES" : "NO";
                        }
                    }
                }

                Utils.JSONPut(gdprConsentStatusJson, "InMobi", inMobiGDPRConsentStatus);
            }
        } catch (Exception e) {
            // Not swallowing. We're calling into an API via reflection, don't know what's there
            e.printStackTrace();
            throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception while accessing InMobi API via reflection. Probably API has changed.", e);
        }

        // MINTEGRAL
        // Using reflection
        //
        String mintegralGDPRConsentStatus;
        try {
            Class<?> clazz = null;
            try {
                clazz = MBridgeSDK.class;
            } catch (Exception e) {
            }

            if (clazz != null) {
                final Method getMBridgeSdkMethod = MBridgeSDKFactory.class.getMethod("getMBridgeSDK");
                final Object sdk = getMBridgeSdkMethod.invoke(null);

                final Method getConsentStatusMethod = clazz.getMethod("getConsentStatus", Context.class);
                // getConsentStatus returns a boolean, which is unboxed directly; true gives YES
                // and false gives NO.
                final boolean isPersonalized = (boolean) getConsentStatusMethod.invoke(sdk, AdSystem.GetInstance().GetActivity());
                mintegralGDPRConsentStatus = isPersonalized ? "YES" : "NO";
                Utils.JSONPut(gdprConsentStatusJson, "Mintegral", mintegralGDPRConsentStatus);
            }
        } catch (Exception e) {
            // Not swallowing. We're calling into an API via reflection, don't know what's there
            e.printStackTrace();
            throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception while accessing Mintegral API via reflection. Probably API has changed.", e);
        }

        // VUNGLE
        // Using reflection
        //
        String vungleGDPRConsentStatus;
        try {
            Class<?> clazz = null;
            try {
                clazz = VunglePrivacySettings.class; final VunglePrivacySettings dummy = VunglePrivacySettings.INSTANCE;
            } catch (Exception e) {
                clazz = null;
            }

            if (clazz != null) {
                try {
                    Method getGDPRStatusMethod = VunglePrivacySettings.class.getMethod("getGDPRStatus");
                    // The SDK's status string is reported as it is. A failure here logs the error
                    // and reports UNKNOWN instead of aborting.
                    vungleGDPRConsentStatus = (String) getGDPRStatusMethod.invoke(null);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    vungleGDPRConsentStatus = "UNKNOWN";
                }
                Utils.JSONPut(gdprConsentStatusJson, "Vungle", vungleGDPRConsentStatus);
            }
        } catch (Exception e) {
            // Not swallowing. We're calling into an API via reflection, don't know what's there
            e.printStackTrace();
            throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception while accessing Vungle API via reflection. Probably API has changed.", e);
        }

        // UNITY ADS
        // Using the previously passed value
        //
        boolean successfullyAssignedToUnityAds = true;
        try {
            Class<?> clazz = UnityAds.class; final UnityAds dummy = UnityAds.INSTANCE;
        } catch (Exception e) {
            successfullyAssignedToUnityAds = false;
        }
        if (successfullyAssignedToUnityAds) {
            String status;
            // Reported from the value stored when consent was passed, or UNKNOWN before that.
            Boolean gdprConsentStatusAsBooleanOrNull = gdprConsentStatuses.get(EMediatedProviders.UNITY_ADS);
            if (gdprConsentStatusAsBooleanOrNull != null) {
                status = gdprConsentStatusAsBooleanOrNull ? "YES" : "NO";
            } else {
                status = "UNKNOWN";
            }

            Utils.JSONPut(gdprConsentStatusJson, "Unity Ads", status);
        }

        // IRONSOURCE
        //
        try {
            // A fixed N_A, since no consent is passed to this SDK.
            Utils.JSONPut(gdprConsentStatusJson, "ironSource", "N_A");
        } catch (Exception e) {
            // Swallowing
        }

        // PANGLE
        //
        String pangleGDPRConsentStatus;
        try {
            Class<?> clazz = null;
            try {
                clazz = PAGConfig.class;
            } catch (Exception e) {
                clazz = null;
            }

            if (clazz != null) {
                // Maps the SDK's int consent value to a label. containsKey matches a boxed Integer
                // result against these keys, so 0 gives NO, while null or any other value keeps
                // UNKNOWN.
                final Map<Integer, String> gdprConsentStatusesAsStrings = new HashMap<>();
                gdprConsentStatusesAsStrings.put(1, "YES");
                gdprConsentStatusesAsStrings.put(0, "NO");
                gdprConsentStatusesAsStrings.put(-1, "UNKNOWN");

                pangleGDPRConsentStatus = "UNKNOWN";
                try {
                    Method getGDPRConsentMethod = clazz.getMethod("getGDPRConsent");
                    Object statusAsIntOrNull = getGDPRConsentMethod.invoke(null);
                    if (gdprConsentStatusesAsStrings.containsKey(statusAsIntOrNull)) {
                        pangleGDPRConsentStatus = gdprConsentStatusesAsStrings.get(statusAsIntOrNull);
                    }
                } catch (Exception e) {
                    // swallowing, can't get info for some reason
                    e.printStackTrace();
                }

                Utils.JSONPut(gdprConsentStatusJson, "Pangle", pangleGDPRConsentStatus);
            }
        } catch (Exception e) {
            // Not swallowing. We're calling into an API via reflection, don't know what's there
            e.printStackTrace();
            throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception while accessing Pangle API via reflection. Probably API has changed.", e);
        }

        Utils.JSONPut(json, "GDPR consent status", gdprConsentStatusJson.toString());
    }

    /**
     * Reports each mediated SDK's version from a fixed table. A row counts only when both the
     * SDK's version class and its Google mediation adapter class load, so an SDK present without
     * its adapter is left out. The result is stored as a string.
     */
    private void WriteMediatedProvidersVersionsToJson(@NonNull JSONObject json) {
        JSONObject versionsJson = new JSONObject();

        // Gathering version info via reflection
        //
        // NB: please, put each provider on a new line below.
        //

        class ProviderInfo {
            /**
             * Each row names the version either through a static field or through a static
             * no-argument method. The other name is left empty.
             */
            public String providerName;
            public String adapterClassName;

            public String versionClassName;

            // Either one of these are used at a time:
            public String versionFieldName;
            public String versionMethodName;

            public ProviderInfo(String providerName, String mediationAdapterClassName, String sdkVersionInfoClassName, String sdkVersionInfoFieldName, String sdkVersionInfoMethodName) {
                this.providerName = providerName;
                this.adapterClassName = mediationAdapterClassName;
                this.versionClassName = sdkVersionInfoClassName;
                versionFieldName = sdkVersionInfoFieldName;
                versionMethodName = sdkVersionInfoMethodName;
            }
        }

        List<ProviderInfo> providers = new ArrayList<ProviderInfo>();
        providers.add(new ProviderInfo("AppLovin", "com.google.ads.mediation.applovin.AppLovinMediationAdapter", "com.applovin.sdk.AppLovinSdk", "VERSION", ""));
        providers.add(new ProviderInfo("Chartboost", "com.google.ads.mediation.chartboost.ChartboostMediationAdapter", "com.chartboost.sdk.Chartboost", "", "getSDKVersion"));
        providers.add(new ProviderInfo("DT Exchange",    "com.google.ads.mediation.fyber.FyberMediationAdapter", "com.fyber.inneractive.sdk.external.InneractiveAdManager", "", "getVersion"));
        providers.add(new ProviderInfo("Facebook Audience Network", "com.google.ads.mediation.facebook.FacebookMediationAdapter", "com.facebook.ads.BuildConfig", "VERSION_NAME", ""));
        providers.add(new ProviderInfo("HyprMX", "com.hyprmx.android.HyprMXAdapterConfiguration", "com.hyprmx.android.BuildConfig", "HYPRMX_VERSION", ""));
        providers.add(new ProviderInfo("InMobi", "com.google.ads.mediation.inmobi.InMobiMediationAdapter", "com.inmobi.sdk.InMobiSdk", "", "getVersion"));
        providers.add(new ProviderInfo("ironSource", "com.google.ads.mediation.ironsource.IronSourceMediationAdapter", "com.ironsource.mediationsdk.config.VersionInfo", "VERSION", ""));
        providers.add(new ProviderInfo("Mintegral", "com.google.ads.mediation.mintegral.MintegralMediationAdapter", "com.mbridge.msdk.out.MBConfiguration", "SDK_VERSION", ""));
        providers.add(new ProviderInfo("Pangle", "com.google.ads.mediation.pangle.PangleMediationAdapter", "com.bytedance.sdk.openadsdk.api.init.PAGSdk", "", "getSDKVersion"));
        providers.add(new ProviderInfo("Unity Ads", "com.google.ads.mediation.unity.UnityMediationAdapter", "com.unity3d.ads.BuildConfig", "VERSION_NAME", ""));
        providers.add(new ProviderInfo("Vungle", "com.google.ads.mediation.vungle.VungleMediationAdapter", "com.vungle.ads.BuildConfig", "VERSION_NAME", ""));

        for (ProviderInfo provider : providers) {
            String providerVersion = null;

            Class<?> sdkVersionInfoClass = null;
            Class<?> mediationAdapterClass = null;
            try {
                // If the first lookup fails, the second one never runs. Both references then stay
                // null or partly set, and the check below skips the row.
                sdkVersionInfoClass = Class.forName(provider.versionClassName);
                mediationAdapterClass = Class.forName(provider.adapterClassName);
            } catch (Exception e) {
                // swallowing, checking class availability
            }

            if (sdkVersionInfoClass != null && mediationAdapterClass != null) {
                try {
                    // The field path is tried first. The AppLovin row uses the field VERSION,
                    // while the DT Exchange row has an empty field name and uses getVersion().
                    if (!provider.versionFieldName.isEmpty()) {
                        final Field versionField = sdkVersionInfoClass.getField(provider.versionFieldName);
                        providerVersion = (String) versionField.get(null);
                    }
                    else if (!provider.versionMethodName.isEmpty()) {
                        final Method versionMethod = sdkVersionInfoClass.getMethod(provider.versionMethodName);
                        providerVersion = (String) versionMethod.invoke(null);
                    }

                    if (providerVersion != null) {
                        Utils.JSONPut(versionsJson, provider.providerName, providerVersion);
                    }
                } catch (Exception e) {
                    // The classes exist, but the version couldn't be read; just logging
                    e.printStackTrace();
                }
            }
        }

        Utils.JSONPut(json, "Mediated providers' versions", versionsJson.toString());
    }

    /**
     * Reports each adapter's version from a static field of its version class. Unlike the SDK
     * table, only that one class must load.
     */
    private void WriteMediationAdaptersVersionsToJson(@NonNull JSONObject json) {
        JSONObject versionsJson = new JSONObject();

        // Gathering version info via reflection
        //
        // NB: please, put each provider on a new line below.
        //
        class AdapterInfo {
            public String providerName;

            public String versionClassName;
            public String versionFieldName;

            public AdapterInfo(String providerName, String versionInfoClassName, String versionInfoFieldName) {
                this.providerName = providerName;
                versionClassName = versionInfoClassName;
                versionFieldName = versionInfoFieldName;
            }
        }

        List<AdapterInfo> adapters = new ArrayList<AdapterInfo>();
        adapters.add(new AdapterInfo("AppLovin", "com.applovin.mediation.BuildConfig", "ADAPTER_VERSION"));
        adapters.add(new AdapterInfo("Chartboost", "com.google.ads.mediation.chartboost.BuildConfig", "ADAPTER_VERSION"));
        adapters.add(new AdapterInfo("DT Exchange",    "com.google.ads.mediation.fyber.BuildConfig", "ADAPTER_VERSION"));
        adapters.add(new AdapterInfo("Facebook Audience Network", "com.google.ads.mediation.facebook.BuildConfig", "ADAPTER_VERSION"));
        adapters.add(new AdapterInfo("HyprMX", "com.hyprmx.android.admobadapter.BuildConfig", "HYPRMX_ADMOB_VERSION"));
        adapters.add(new AdapterInfo("InMobi", "com.google.ads.mediation.inmobi.BuildConfig", "ADAPTER_VERSION"));
        adapters.add(new AdapterInfo("ironSource", "com.google.ads.mediation.ironsource.BuildConfig", "ADAPTER_VERSION"));
        adapters.add(new AdapterInfo("Mintegral", "com.google.ads.mediation.mintegral.BuildConfig", "ADAPTER_VERSION"));
        adapters.add(new AdapterInfo("Pangle", "com.google.ads.mediation.pangle.BuildConfig", "ADAPTER_VERSION"));
        adapters.add(new AdapterInfo("Unity Ads", "com.google.ads.mediation.unity.BuildConfig", "ADAPTER_VERSION"));
        adapters.add(new AdapterInfo("Vungle", "com.vungle.mediation.BuildConfig", "ADAPTER_VERSION"));

        for (AdapterInfo adapter : adapters) {
            Class<?> sdkVersionInfoClass = null;
            try {
                sdkVersionInfoClass = Class.forName(adapter.versionClassName);
            } catch (Exception e) {
                // swallowing, checking class availability
            }

            if (sdkVersionInfoClass != null) {
                try {
                    Field versionField = sdkVersionInfoClass.getField(adapter.versionFieldName);
                    // A cast failure or a missing field is logged and the row is skipped. The
                    // other adapters are still reported.
                    String adapterVersion = (String) versionField.get(null);
                    Utils.JSONPut(versionsJson, adapter.providerName, adapterVersion);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        Utils.JSONPut(json, "Mediation adapters' versions", versionsJson.toString());
    }

    /**
     * Runs once per instance. It starts the SDK on a background thread and, if banners are
     * enabled, creates the paused banner view on the UI thread. The banner setup does not wait for
     * the SDK to finish initializing.
     */
    private void InitAdMob() {
        if (!isInitializeCalled.getAndSet(true)) {
            final Activity activity = GetAdSystem().GetActivity();
            Thread initThread = new Thread(() -> {
                // Consent is handed over before initialize, so the adapters start with the current
                // choice. It is handed over again once initialization completes.
                PassGDPRConsentToMediationProviders();

                MobileAds.initialize(activity, (InitializationStatus initializationStatus) -> {
                    // From here on, IsInitializedForVideos reports true, and GetParameters may
                    // query the adapter status map.
                    initialized = true;

                    Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();

                    for (Map.Entry<String, AdapterStatus> mediatingAdapterWithStatus : statusMap.entrySet()) {
                        if (mediatingAdapterWithStatus.getValue().getInitializationState() == AdapterStatus.State.READY) {
                            RegisterActiveMediatedProvider(mediatingAdapterWithStatus.getKey());
                        }
                    }

                    // The second consent pass runs after the SDK and its adapters report their
                    // state. A reflective failure here is thrown inside the initialization
                    // callback.
                    PassGDPRConsentToMediationProviders();

                    final Map<String, String> params = new HashMap<>();

                    // Notify video listeners that the provider is initialized
                    iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                        public void perform(@NonNull Video.IVideo item) {
                            // Listeners get an empty params map; the only information is the ADMOB
                            // provider argument.
                            item.OnVideoProviderInitialized(Parameters.EProviders.ADMOB, params);
                        }
                    });
                });
            });

            initThread.start();

            // Banner setup needs the BANNERS module bit set in ADMOB_FLAGS. A missing or non-Integer
            // value skips it. Returning here ends only banner setup, since the init thread is already
            // running.
            try {
                // A missing value makes the Integer unboxing throw, and a non-Integer value makes
                // the cast throw; both are caught below and skip banners. The test needs every bit
                // of BANNERS to be set in flags.
                int flags = (Integer) parameters.get(Parameters.EKey.ADMOB_FLAGS);
                if ((flags & Parameters.EModule.BANNERS) == Parameters.EModule.BANNERS) {
                }
                else {
                    // Banners aren't enabled
                    return;
                }
            } catch (Exception e) {
                // key not found, i.e. isn't set
                return;
            }

            final LinearLayout bannersLayout = GetAdSystem().GetBannersLayout();
            // Without a banners layout, no view is created, and the banner methods stay no-ops.
            if (bannersLayout != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the SMART_BANNER size and the banner unit ID from the
                        // ADMOB_BANNERS_AD_UNIT_ID parameter. adMobView is assigned before the
                        // post below, so the posted runnable sees the new view.
                        adMobView = new AdView(activity);
                        adMobView.setAdSize(AdSize.SMART_BANNER);
                        adMobView.setAdUnitId((String) parameters.get(Parameters.EKey.ADMOB_BANNERS_AD_UNIT_ID));
                        bannersLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                adMobView.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdLoaded() {
                                        bannerAvailable = true;
                                        Utils.ForEach(iBannersListeners, new Utils.SimpleAction<Banners.IBanners>() {
                                            @Override
                                            public void simplePerform(Banners.IBanners item) {
                                                item.OnBannersLoaded(Parameters.EProviders.ADMOB);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                                        bannerAvailable = false;
                                        Utils.ForEach(iBannersListeners, new Utils.SimpleAction<Banners.IBanners>() {
                                            @Override
                                            public void simplePerform(Banners.IBanners item) {
                                                item.OnBannersLoadFailed(Parameters.EProviders.ADMOB);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onAdOpened() {
                                        Utils.ForEach(iBannersListeners, new Utils.SimpleAction<Banners.IBanners>() {
                                            @Override
                                            public void simplePerform(Banners.IBanners item) {
                                                item.OnBannersOpen(Parameters.EProviders.ADMOB);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onAdClosed() {
                                        Utils.ForEach(iBannersListeners, new Utils.SimpleAction<Banners.IBanners>() {
                                            @Override
                                            public void simplePerform(Banners.IBanners item) {
                                                item.OnBannersClose(Parameters.EProviders.ADMOB);
                                            }
                                        });
                                    }
                                });

                                // The view is left paused, and no loadAd is called here. The first
                                // banner load comes from BannersRefresh, and BannersShow resumes
                                // the view.
                                adMobView.pause();
                            }
                        });
                    }
                });
            } // if bannersLayout != null
        } // if this is the first time we're processing the function
    }

    /**
     * Reads the reward rule and the application ID, registers with the privacy and communicator
     * modules, applies the test mode, and starts initialization immediately when ads may already
     * be requested.
     */
    private AdMob(@NonNull Map<Integer, Object> parameters) {
        super(Parameters.EProviders.ADMOB.GetName());

        this.parameters = parameters;

        // A missing key makes the Integer unboxing throw, which is caught and keeps the default
        // true. A value of 1 gives false, and any other integer gives true.
        try {
            // Parameter for not using the player ID for rewards
            usePlayerIdForRewards = (Integer) parameters.get(Parameters.EKey.VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS) != 1;
        } catch (Exception e) {
            // it's ok, value has a default
        }

        GetAdSystem().GetPrivacy().AddListener(this, false);
        GetAdSystem().GetCommunicator().AddListener(this, false);

        Context context = GetAdSystem().GetActivity();
        ApplicationInfo appInfo = null;
        try {
            // An application without a meta-data bundle throws a NullPointerException here. It is
            // caught along with NameNotFoundException, and appId stays null.
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            appId = appInfo.metaData.getString("com.google.android.gms.ads.APPLICATION_ID");
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            // don't really care at the moment
        }

        // Runs before InitAdMob, so the SDK's request configuration, with or without the test
        // device, is set before initialization starts.
        RefreshTestModeStatus();

        if (GetAdSystem().GetPrivacy().CanRequestAds()) {
            InitAdMob();
        }

        // Otherwise, initialization happens once the GDPR consent info is available
    }

    /**
     * These lifecycle and AdSystem notifications are left empty. Among the lifecycle callbacks,
     * only OnResume and OnPause do any work.
     */
    public void OnCreate() {
    }

    public void OnStart() {
    }

    public void OnStop() {
    }

    public void OnDestroy() {
    }

    @Override
    public void OnActivityResult(final int requestCode, final int resultCode, final Intent data) {
    }

    public void OnDeviceIdGenerated(@NonNull String deviceId) {

    }

    public void OnAdvertisingIdReceived() {
    }

    public void OnRemotePushNotificationsTokenSet(String token) {
    }

    public void OnPlayerIdSet(String playerId) {
    }

    /**
     * Always clears the SDK's test devices first. It then registers this device only when the
     * AdSystem is in test mode and ADMOB_ENABLE_TEST_ADS equals 1; in every other case
     * testDeviceId ends up null.
     */
    private void RefreshTestModeStatus() {
        PassTestDeviceIdToAdMob(null);

        if (AdSystem.GetInstance().IsTestMode()) {
            if (parameters.containsKey(Parameters.EKey.ADMOB_ENABLE_TEST_ADS)) {
                if ((Integer) parameters.get(Parameters.EKey.ADMOB_ENABLE_TEST_ADS) == 1) {
                    CalcTestDeviceId();
                    PassTestDeviceIdToAdMob(testDeviceId);
                    return;
                }
            }
        }

        // Otherwise, clear the test device ID
        testDeviceId = null;
    }

    /**
     * Hashes the ANDROID_ID's bytes (in the platform default charset) with MD5, hex-encodes the
     * digest through Utils.AsHex and upper-cases it. Any exception, including a null ID, leaves
     * the field null.
     */
    private void CalcTestDeviceId() {
        Activity activity = GetAdSystem().GetActivity();
        String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

        String testDeviceId = null;

        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(id.getBytes());
            testDeviceId = Utils.AsHex(digest);
            testDeviceId = testDeviceId.toUpperCase();
        } catch (Exception e) {
            // don't really care at the moment
        }

        this.testDeviceId = testDeviceId;
    }

    /**
     * Builds a fresh configuration each call that holds only the test device list: null when no ID
     * is given, otherwise a one-element list. It is installed with
     * MobileAds.setRequestConfiguration.
     */
    private void PassTestDeviceIdToAdMob(String testDeviceId) {
        List<String> testDevices = null;
        if (testDeviceId != null) {
            testDevices = Arrays.asList(testDeviceId);
        }

        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                .setTestDeviceIds(testDevices)
                .build();
        MobileAds.setRequestConfiguration(requestConfiguration);
    }

    /**
     * Takes the last segment of the class name, maps Google's own adapter names to "AdMob", strips
     * "Adapter" and "Mediation", and upper-cases the result. For example, "x.y.AdMobAdapter"
     * becomes "AdMob" and then "ADMOB", and "a.b.AppLovinMediationAdapter" becomes "APPLOVIN".
     */
    private @Nullable String ExtractProviderNameFromAdapter(final @Nullable String mediatingAdapterClassName) {
        if (mediatingAdapterClassName == null) {
            return null;
        }

        String mediatedProviderName = mediatingAdapterClassName;

        int lastIdx = mediatingAdapterClassName.lastIndexOf(".");
        // Keeps the whole string when there is no dot or the dot is the last character. "a.b." has
        // its last dot at index 3 but length 4, and 4 is less than 5, so it stays "a.b.".
        if (lastIdx >= 0 && mediatingAdapterClassName.length() >= lastIdx + 2) {
            mediatedProviderName = mediatingAdapterClassName.substring(lastIdx + 1);
        }

        // Google's own adapter names map to AdMob
        final String[] weirdNamesToNormalNames = {
                "MobileAds", "AdMob",
                "AdMobAdapter", "AdMob"
        };

        // The table holds pairs in even and odd slots. Only whole-name matches are remapped, and
        // the first match wins.
        for (int i = 0; i < weirdNamesToNormalNames.length; i += 2) {
            if (mediatedProviderName.equals(weirdNamesToNormalNames[i])) {
                mediatedProviderName = weirdNamesToNormalNames[i + 1];
                break;
            }
        }

        // String.replace removes every occurrence, wherever it appears in the name, not only at
        // the end.
        mediatedProviderName = mediatedProviderName.replace("Adapter", "");
        mediatedProviderName = mediatedProviderName.replace("Mediation", "");

        // Largely cosmetics
        mediatedProviderName = mediatedProviderName.toUpperCase();

        return mediatedProviderName;
    }
}
