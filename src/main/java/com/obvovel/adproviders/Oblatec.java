/*
 * Adapts the Oblatec SDK to the ad system's video service. The constructor reads the app key,
 * passes on any known player ID, registers an initialization listener and starts the SDK with the
 * ad system's activity. Video calls go to an AdUnitsService whose CreateAdUnit picks an SDK
 * placement type from the unit's category and builds the SDK ad on the UI thread. Each AdUnit
 * wrapper is also that ad's SDK listener and turns its callbacks into notifications to the
 * registered Video.IVideo listeners. The Set... methods find a unit's SDK ad to adjust icon and
 * popup layout.
 */
package com.obvovel.adproviders;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Delegates;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.Video;
import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.adunits.AdUnitsService;
import com.obvovel.adsystem.modulesservices.IVideoService;

import io.oblatec.sdk.AdListener;
import io.oblatec.sdk.OblatecSDK;
import io.oblatec.sdk.callbackData.AdData;
import io.oblatec.sdk.callbackData.ImpressionData;
import io.oblatec.sdk.common.SdkInitializationListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/*
Oblatec video provider.
*/

@Keep
public class Oblatec extends Provider implements AdSystem.IAdSystemNotification, IVideoService {

	// Provider

	@Override
	public void OnCreate() {

	}

	@Override
	public void OnStart() {

	}

	@Override
	public void OnActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void OnResume() {
		// Only resume and pause among the lifecycle events are passed to the SDK; the other hooks
		// are empty.
		OblatecSDK.onResume();
	}

	@Override
	public void OnPause() {
		OblatecSDK.onPause();
	}

	@Override
	public void OnStop() {
	}

	@Override
	public void OnDestroy() {
	}

	@Override
	public void OnAdvertisingIdReceived() {
	}

	@Override
	public void OnRemotePushNotificationsTokenSet(String token) {
	}

	@Override
	public void OnDeviceIdGenerated(@NonNull String deviceId) {
	}

	@Override
	public void OnPlayerIdSet(String playerId) {
		Log.d("AdSystem: Video", "Oblatec: Updated player ID to " + playerId);
		// Also called from the constructor when a player ID already exists, so the SDK has it
		// before initialize runs.
		OblatecSDK.setPublisherUserID(playerId);
	}

	// IVideoService

	@Override
	public void VideoLoad(@Nullable AdUnitId unitId) {
		adUnitsService.Load(unitId);
	}

	@Override
	public boolean VideoShow(@Nullable AdUnitId unitId) {
		return adUnitsService.Show(unitId);
	}

	@Override
	public boolean VideoAvailable(@Nullable AdUnitId unitId) {
		// For these wrappers availability means IsLoaded: an SDK ad exists and the SDK reports it
		// available.
		return adUnitsService.IsAvailable(unitId);
	}

	@Override
	public void VideoAddListener(@NonNull Video.IVideo iVideo) {
		iVideoListeners.Add(iVideo);
	}

	@Override
	public void VideoRemoveListener(@NonNull Video.IVideo iVideo) {
		iVideoListeners.Remove(iVideo);
	}

	@Override
	public void VideoOnPlayerIdChanged(@Nullable String playerId) {
		adUnitsService.OnPlayerIdChanged(playerId);
	}

	@NonNull
	@Override
	public String GetServiceName() {
		return GetName();
	}

	@Override
	public void SetVideoUnitIds(@NonNull List<AdUnitId> unitIds) {
		adUnitsService.SetAdUnitIds(unitIds);
	}

	@Override
	public boolean IsInitializedForVideos() {
		// Read directly from the SDK on each call, so it stays false after a failed or thrown
		// initialization.
		return OblatecSDK.isInitialized();
	}

	@Nullable
	@Override
	public String GetRewardCurrency(@Nullable AdUnitId unitId) {
		return adUnitsService.GetRewardCurrency(unitId);
	}

	@Override
	public float GetRewardAmount(@Nullable AdUnitId unitId) {
		return adUnitsService.GetRewardAmount(unitId);
	}

	@NonNull
	@Override
	public JSONObject GetParameters(@NonNull JSONObject json) {
		// Guards against a null argument before any key is written, so the method always returns a
		// usable object.
		json = Utils.JSONEmptyIfNull(json);
		Utils.JSONPut(json, "App Key", appKey);
		Utils.JSONPut(json, "Player ID", OblatecSDK.getPublisherUserID());
		Utils.JSONPut(json, "Version", "v3.2.7+473-e65454d-release");
		// Computed on each call, so the status reflects the SDK at the moment of the query.
		Utils.JSONPut(json, "Status", OblatecSDK.isInitialized() ? "initialized" : "not-initialized");
		return json;
	}


	// Methods

	public void SetIconPosition(Video.EOblatecIconPosition iconPosition, int offsetX, int offsetY, AdUnitId adUnitId) {
		// The cast holds because every unit this service creates is an Oblatec.AdUnit. Calls for
		// unknown ids, or before the SDK ad exists, are ignored.
		AdUnit adUnit = (AdUnit) adUnitsService.GetAdUnit(adUnitId);
		if (adUnit != null) {
			io.oblatec.sdk.AdUnit ad = adUnit.GetAd();
			if (ad != null){
				// The SDK enum is indexed by the ordinal of the Video enum, so both must declare
				// their constants in the same order; the third Video constant selects the third
				// SDK constant.
				ad.setIconPosition(io.oblatec.sdk.AdPosition.IconPosition.values()[iconPosition.ordinal()], offsetX, offsetY);
			}

		}
	}

	public void SetIconSize(int size, AdUnitId adUnitId) {
		// Same lookup and null checks as SetIconPosition; the size goes to the SDK unchanged.
		AdUnit adUnit = (AdUnit) adUnitsService.GetAdUnit(adUnitId);
		if (adUnit != null) {
			io.oblatec.sdk.AdUnit ad = adUnit.GetAd();
			if (ad != null){
				ad.setIconSize(size);
			}

		}
	}

	public void SetRewardedPopupType(Video.EOblatecRewardedPopupType popUpType, AdUnitId adUnitId) {
		AdUnit adUnit = (AdUnit) adUnitsService.GetAdUnit(adUnitId);
		if (adUnit != null) {
			io.oblatec.sdk.AdUnit ad = adUnit.GetAd();
			if (ad != null){
				// Uses the same ordinal mapping, so the two popup type enums must keep the same
				// order.
				ad.setRewardedPopUpType(io.oblatec.sdk.AdUnit.PopUpType.values()[popUpType.ordinal()]);
			}

		}
	}

	public void SetRewardedPopupBannerPosition(Video.EOblatecBannerPosition bannerPosition, AdUnitId adUnitId) {
		AdUnit adUnit = (AdUnit) adUnitsService.GetAdUnit(adUnitId);
		if (adUnit != null) {
			io.oblatec.sdk.AdUnit ad = adUnit.GetAd();
			if (ad != null){
				// Ordinal mapping again: banner position constants must line up one to one with
				// the SDK's.
				ad.setRewardedPopupBannerPosition(io.oblatec.sdk.AdPosition.BannerPosition.values()[bannerPosition.ordinal()]);
			}

		}
	}

	public void SetRewardedPopupIconPosition(Video.EOblatecIconPosition iconPosition, int offsetX, int offsetY, AdUnitId adUnitId) {
		AdUnit adUnit = (AdUnit) adUnitsService.GetAdUnit(adUnitId);
		if (adUnit != null) {
			io.oblatec.sdk.AdUnit ad = adUnit.GetAd();
			if (ad != null){
				ad.setRewardedPopupIconPosition(io.oblatec.sdk.AdPosition.IconPosition.values()[iconPosition.ordinal()], offsetX, offsetY);
			}

		}
	}

	// Declaration

	@Keep
	public static class Factory implements Provider.Factory {

		@Override
		@Keep
		public Provider Build(@NonNull Map<Integer, Object> parameters, int providerParamsKey) {
			// The provider's parameters key is not used.
			return new Oblatec(parameters);
		}

	}

	// Implementation


	public class AdUnit implements AdUnitsService.AdUnit, AdListener {

		/**
		 * Only the id is fixed here; the SDK ad is attached later by SetAd from the UI thread.
		 */
		public AdUnit(AdUnitId id) {
			this.id = id;
		}

		/**
		 * Returns null until the UI-thread task started in CreateAdUnit has called SetAd.
		 */
		public io.oblatec.sdk.AdUnit GetAd() {
			return ad;
		}

		public void SetAd(io.oblatec.sdk.AdUnit ad) {
			// Synchronized on the wrapper, so Show and IsLoaded, which lock the same object, see
			// the ad assigned on the UI thread.
			synchronized (this) {
				this.ad = ad;
			}
		}

			@Override
		public boolean Show() {
			// Returns false when the SDK ad has not been created yet, so an early Show is refused.
			synchronized (this) {
				if (ad == null)
					return false;
				// Set before showAd; only onClose and onShowFailed clear it.
				isShowing = true;
				ad.showAd();
				return true;
			}
		}

		@Override
		public boolean IsLoading() {
			// Never reports loading; readiness is answered by IsLoaded alone.
			return false;
		}

		@Override
		public void Load() {
		}

		@Override
		public boolean IsLoaded() {
			synchronized (this) {
				// Both conditions are needed: a unit whose SDK ad is still being built counts as
				// not loaded.
				return ad != null && ad.isAdAvailable();
			}
		}

		@Override
		public boolean IsShowing() {
			return isShowing;
		}

		@Override
		public void SetPlayerId(@Nullable String playerId) {
		}

		@Override
		public void ResetIfObsolete() {

		}

		@Override
		public AdUnitId GetId() {
			return id;
		}

		@Nullable
		@Override
		public String GetRewardCurrency() {
			// No currency is kept per unit; reward values reach listeners through onReward
			// instead.
			return null;
		}

		@Override
		public float GetRewardAmount() {
			return 0;
		}

		@Override
		public void onAvailabilityChanged(boolean isAdAvailable, @NonNull AdData adData) {
			// Only a change to available is reported, as a load; a change to unavailable notifies
			// no one.
			if (isAdAvailable) {
				final Map<String, String> paramsLoad = new HashMap<>();
				iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
					@Override
					public void perform(@NonNull Video.IVideo listener) {
						listener.OnVideoLoad(Parameters.EProviders.OBLATEC, GetId(), paramsLoad);
					}
				});
			}
		}

		@Override
		public void onShow() {
			final Map<String, String> params = new HashMap<>();
			iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
				@Override
				public void perform(@NonNull Video.IVideo listener) {
					listener.OnVideoOpen(Parameters.EProviders.OBLATEC, GetId(), params);
				}
			});
		}

		@Override
		public void onClick() {

		}

		@Override
		public void onRewardedPopupAppear() {
		}

		@Override
		public void onRewardedPopupClosed(@NonNull io.oblatec.sdk.AdUnit.CloseReason closeReason) {
		}

		@Override
		public void onPause(@NonNull io.oblatec.sdk.AdUnit.StateChangeReason stateChangeReason) {

		}

		@Override
		public void onResume(@NonNull io.oblatec.sdk.AdUnit.StateChangeReason stateChangeReason) {

		}

		@Override
		public void onClose(@NonNull io.oblatec.sdk.AdUnit.CloseReason closeReason) {
			synchronized (this) {
				// Cleared before notifying, so a listener that queries IsShowing during
				// OnVideoClose already sees false.
				isShowing = false;
			}

			final Map<String, String> params = new HashMap<>();
			iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
				@Override
				public void perform(@NonNull Video.IVideo listener) {
					listener.OnVideoClose(Parameters.EProviders.OBLATEC, GetId(), params);
				}
			});
		}

		@Override
		public void onMute() {

		}

		@Override
		public void onReward(final float amount) {

			final Map<String, String> params = new HashMap<>();
			iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
				@Override
				public void perform(@NonNull Video.IVideo listener) {
					// The float amount is rounded to the nearest int, e.g. 2.5 becomes 3 and 2.4
					// becomes 2; the currency is passed as an empty string.
					listener.OnVideoReward(Parameters.EProviders.OBLATEC, "", Math.round(amount), GetId(), params);
				}
			});

		}

		@Override
		public void onImpression(@NonNull ImpressionData impressionData) {
			final Map<String, String> params = new HashMap<>();
			// The placement type's text becomes the ad format reported to listeners.
			params.put("adFormat", impressionData.getPlacementType().toString());
			// Converts the payable amount to micros, e.g. 0.0025 becomes 2500.
			params.put("valueInMicros", String.valueOf(Math.round(impressionData.getPayableAmount() * 1000000.0)));
			iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
				@Override
				public void perform(@NonNull Video.IVideo listener) {
					listener.OnVideoImpressionSuccess(Parameters.EProviders.OBLATEC, GetId(), params);
				}
			});
		}

		@Override
		public void onShowFailed(@NonNull String placementId, @NonNull io.oblatec.sdk.AdUnit.ErrorShowReason errorShowReason, @Nullable String message) {
			synchronized (this) {
				// Cleared so a failed show does not leave the unit marked as showing.
				isShowing = false;
			}

			// The placement id and message are not passed on; listeners get an empty parameter
			// map.
			Log.e("AdSystem: Video", "Oblatec: Failed to show ad " + GetId() + ", reason: " + errorShowReason.toString());

			final Map<String, String> params = new HashMap<>();
			iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
				@Override
				public void perform(@NonNull Video.IVideo listener) {
					listener.OnVideoOpenFailed(Parameters.EProviders.OBLATEC, GetId(), params);
				}
			});
		}

		/**
		 * The id this wrapper was created for; it is also what every listener callback reports.
		 */
		private final AdUnitId id;

		/**
		 * Null until the UI-thread task in CreateAdUnit runs.
		 */
		private io.oblatec.sdk.AdUnit ad;

		/**
		 * True from Show until onClose or onShowFailed.
		 */
		private boolean isShowing = false;

	}

	// Construction

	private Oblatec(@NonNull Map<Integer, Object> parameters) {
		// The provider's name comes from the OBLATEC enum entry, and GetServiceName reports it.
		super(Parameters.EProviders.OBLATEC.GetName());
		this.parameters = parameters;
		// Null if the parameter map has no entry for the key.
		appKey = (String) parameters.get(Parameters.EKey.OBLATEC_APP_KEY);

		// Field initializers have already run at this point, so OnPlayerIdSet and the listener
		// below can use iVideoListeners and adUnitsService.
		String playerId = AdSystem.GetInstance().GetPlayerId();
		if (playerId != null)
			OnPlayerIdSet(playerId);

		OblatecSDK.setLogLevel(io.oblatec.sdk.common.LogLevel.Debug);
		// The listener is set before initialize is called.
		OblatecSDK.setOnInitializationListener(new SdkInitializationListener() {
			@Override
			public void onInitializationFinished() {

				// Only successful initialization notifies video listeners; a failure is only
				// logged.
				final Map<String, String> paramsLoad = new HashMap<>();
				iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
					@Override
					public void perform(@NonNull Video.IVideo listener) {
						listener.OnVideoProviderInitialized(Parameters.EProviders.OBLATEC, paramsLoad);
					}
				});

			}

			@Override
			public void onInitializationFailed(int code, @NonNull String error) {
				Log.d("AdSystem: Video", "Oblatec: Failed to initialize. Error code: " + code + ", message: " + error);
			}
		});
		// An exception from initialize is caught and logged, so construction still completes and
		// IsInitializedForVideos reports the result.
		try {
			OblatecSDK.initialize(GetAdSystem().GetActivity(), appKey);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("AdSystem: Video", "Oblatec: Exception while initializing Oblatec: " + e.getMessage());
		}

	}

	/**
	 * Shared by every AdUnit and by the initialization listener; each notification goes to all
	 * listeners registered at that moment.
	 */
	@NonNull private final Delegates<Video.IVideo> iVideoListeners = new Delegates<>();
	@NonNull private final AdUnitsService adUnitsService = new AdUnitsService() {
		@Override
		public AdUnitsService.AdUnit CreateAdUnit(@NonNull final AdUnitId id) {
			// Lowercasing makes the category checks case-insensitive.
			String category = id.GetCategory().toLowerCase();
			io.oblatec.sdk.AdUnit.PlacementType type = null;
			// "rewardedicon" is tested first because it also contains "icon"; "RewardedIcon_main"
			// maps to the rewarded icon type, "Icon" to the plain icon type.
			if (category.contains("rewardedicon")) {
				type = io.oblatec.sdk.AdUnit.PlacementType.RewardedAudioIconAd;
			} else if (category.contains("icon")) {
				type = io.oblatec.sdk.AdUnit.PlacementType.AudioIconAd;
			}

			// Categories with neither substring, such as "Interstitial", get no unit: null is
			// returned.
			if (type == null) return null;
			final Oblatec.AdUnit unit = new Oblatec.AdUnit(id);
			// An effectively final copy, so the lambda below can capture it.
			final io.oblatec.sdk.AdUnit.PlacementType currentType = type;
			// The SDK ad unit is created on the UI thread
			GetAdSystem().GetActivity().runOnUiThread(() -> unit.SetAd(new io.oblatec.sdk.AdUnit(GetAdSystem().GetActivity(), currentType, unit, id.GetStringId())));
			// Returned at once, while its SDK ad is still null until the UI-thread task runs.
			return unit;
		}
	};

	/**
	 * Set once in the constructor and reported by GetParameters.
	 */
	@Nullable private String appKey = null;
}
