/*
 * Runs one banner ad slot. It builds the banner providers once, attaches their views hidden to the
 * shared banners layout, and shows the first available provider in a priority order that server
 * refresh data sets. Show and Hide turn the slot on and off. While the slot is shown and the app
 * is active, a timer asks every prioritized provider for new content every 30 seconds. Provider
 * events can swap the visible banner and are passed on to the optional listener through AdSystem
 * callbacks, and view changes are posted to the layout.
 */
package com.obvovel.adsystem;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvovel.adsystem.modulesservices.IBannersService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@Keep
public class Banners extends Module {
	private static final String TAG = "AdSystem: Banners";
	@NonNull
	private final AdSystem.IAdSystemNotification adsystemService = new AdSystem.IAdSystemNotification() {
		@Override
		public void OnStart() {
			appActive = true;
			StartSchedule();
		}

		@Override
		public void OnStop() {
			appActive = false;
			StopSchedule();
		}

		@Override
		public void OnCreate() {
		}

		@Override
		public void OnActivityResult(int requestCode, int resultCode, Intent data) {
		}

		@Override
		public void OnDestroy() {
		}

		@Override
		public void OnResume() {
		}

		@Override
		public void OnPause() {
		}

		@Override
		public void OnRemotePushNotificationsTokenSet(String token) {
		}

		@Override
		public void OnPlayerIdSet(String playerId) {
		}

		@Override
		public void OnAdvertisingIdReceived() {
		}
	};
	@NonNull
	private final IBanners bannersService = new IBanners() {
		@Override
		public void OnBannersOpen(@NonNull final Parameters.EProviders provider) {
			if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
				Log.d(TAG, "OnBannersOpen(" + provider + ")");
			}
			GetAdSystem().AddCallback(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.OnBannersOpen(provider);
					}
				}
			});
		}

		@Override
		public void OnBannersClose(@NonNull final Parameters.EProviders provider) {
			if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
				Log.d(TAG, "OnBannersClose(" + provider + ")");
			}
			GetAdSystem().AddCallback(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.OnBannersClose(provider);
					}
				}
			});
		}

		@Override
		public void OnBannersLoaded(@NonNull final Parameters.EProviders provider) {
			if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
				Log.d(TAG, "OnBannersLoaded(" + provider + ")");
			}
			// The loop walks priorities from the top until it reaches the banner on screen, so a
			// provider that loads earlier in the list outranks the current one and forces a new
			// pick. Example: with [A,B,C] and B showing, A loading swaps banners, but C loading
			// stops at B. With nothing showing, the whole list is scanned.
			for (IBannersService service : priorities) {
				if (service == currentProvider) break;
				if (((Provider) service).GetId() == provider.asInt()) {
					HideBanner();
					ShowBanner();
					break;
				}
			}
			GetAdSystem().AddCallback(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.OnBannersLoaded(provider);
					}
				}
			});
		}

		@Override
		public void OnBannersLoadFailed(@NonNull final Parameters.EProviders provider) {
			if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
				Log.d(TAG, "OnBannersLoadFailed(" + provider + ")");
			}
			// Only a failure of the provider on screen triggers a new pick, and ShowBanner may
			// choose that same provider again if it still reports available.
			if (currentProvider != null && ((Provider) currentProvider).GetId() == provider.asInt()) {
				HideBanner();
				ShowBanner();
			}
			GetAdSystem().AddCallback(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.OnBannersLoadFailed(provider);
					}
				}
			});
		}
	};
	/**
	 * Set by Show and Hide and read through AllowedToShow, while appActive follows the app's start
	 * and stop events.
	 */
	private boolean show = false;
	@Nullable
	private Timer timer = null;
	private boolean appActive = true;

	@Nullable
	private IBannersService currentProvider = null;

	@NonNull
	private List<IBannersService> priorities = new LinkedList<>();
	@NonNull
	private IBannersService[] banners = new IBannersService[0];

	@Nullable
	final IBanners listener;

	@Keep
	public Banners(@NonNull Communicator communicator, @Nullable IBanners listener, @NonNull Map<Integer, Object> parameters) {
		super(communicator, "Banners");
		this.listener = listener;
		GetAdSystem().AddListener(adsystemService);
		final LinearLayout layout = GetAdSystem().GetBannersLayout();
		// Without a banners layout no providers are built, so banners stays empty and Show returns
		// at once.
		if (layout != null) {
			final List<IBannersService> list = Provider.BuildAll(Parameters.EModule.BANNERS, parameters, IBannersService.class);
			banners = list.toArray(new IBannersService[list.size()]);
			for (final IBannersService banner: banners) {
				banner.BannersAddListener(bannersService);
				// Views are attached on the layout's thread and start hidden until ShowBanner
				// picks one. A provider without its view yet (consent pending) gets it attached by
				// ShowBanner.
				layout.post(new Runnable() {
					@Override
					public void run() {
						if (banner.BannersGetView() != null) {
							layout.addView(banner.BannersGetView());
							banner.BannersGetView().setVisibility(View.GONE);
						}
					}
				});
			}
		}
		PostInit();
	}

	@Keep
	public void Release() {
		// Listeners are detached before the timer stops and the lists are emptied, so no provider
		// event arrives while this module is being released.
		GetAdSystem().RemoveListener(adsystemService);
		for (IBannersService banner: banners) {
			banner.BannersRemoveListener(bannersService);
		}
		StopSchedule();
		currentProvider = null;
		banners = new IBannersService[0];
		priorities = new LinkedList<>();
		super.Release();
	}

	@Keep
	public void Show() {
		final LinearLayout layout = GetAdSystem().GetBannersLayout();
		// The show flag makes repeated Show calls do nothing.
		if (layout != null && !show) {
			show = true;
			StartSchedule();
			layout.post(new Runnable() {
				@Override
				public void run() {
					layout.setVisibility(View.VISIBLE);
					layout.bringToFront();
				}
			});
			ShowBanner();
		}
	}

	@Keep
	public void Hide() {

		final LinearLayout layout = GetAdSystem().GetBannersLayout();

		// The flag is cleared and the timer stopped even when there is no layout.
		show = false;
		StopSchedule();
		if (layout == null) {
			return;
		}
		layout.post(new Runnable() {
			@Override
			public void run() {
				layout.setVisibility(View.GONE);
			}
		});
		HideBanner();
	}

	@CheckResult
	@Keep
	public boolean AllowedToShow() {
		return show;
	}

	private void ShowBanner() {
		if (!AllowedToShow()) {
			return;
		}
		final View view = GetAdSystem().GetBannersLayout();
		if (view == null) {
			return;
		}
		// The first non-null provider that reports available becomes current and is shown, so at
		// most one provider is shown per call. If none is available, currentProvider keeps its
		// value.
		for (final IBannersService banner : priorities) {
			if (banner != null && banner.BannersAvailable()) {
				currentProvider = banner;
				banner.BannersShow();
				view.post(new Runnable() {
					@Override
					public void run() {
						final View view = banner.BannersGetView();
						// A provider whose view was missing when the constructor ran gets it
						// attached here.
						if (view.getParent() == null) {
							GetAdSystem().GetBannersLayout().addView(view);
						}
						view.setVisibility(View.VISIBLE);
						view.setBackgroundColor(Color.TRANSPARENT);
						view.bringToFront();
						view.refreshDrawableState();
					}
				});
				return;
			}
		}
	}

	private void HideBanner() {
		final View view = GetAdSystem().GetBannersLayout();
		final IBannersService banner = currentProvider;
		if (banner == null || view == null) {
			return;
		}
		// currentProvider is cleared before hiding so the next ShowBanner starts with no current
		// banner.
		currentProvider = null;
		banner.BannersHide();
		view.post(new Runnable() {
			@Override
			public void run() {
				banner.BannersGetView().setVisibility(View.GONE);
			}
		});
	}

	private void StopSchedule() {
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
	}

	private void StartSchedule() {
		// These guards mean a timer runs only while the slot is shown and the app is active, and
		// never more than one at a time.
		if (!show) {
			return;
		}
		if (!appActive) {
			return;
		}
		if (timer != null) {
			return;
		}
		timer = new Timer();
		// With zero delay the first refresh runs at once, then every 30000 ms on the Timer thread.
		// Each tick reads the priorities field anew, so a list replaced by Refresh is used from
		// the next tick.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				for (IBannersService service: priorities) {
					if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
						Log.d(TAG, "Requesting " + ((Provider) service).GetName() + " for content.");
					}
					service.BannersRefresh();
				}
			}
		}, 0, 30000);
	}

	@Override
	public void Refresh(int requestId, @NonNull JSONObject jsonObject) {
		// The Banner value is a comma-separated list of provider names, each matched to the first
		// built provider whose RespondsTo accepts it, and unknown names are logged and dropped.
		// Example: "a,b" with only a known gives [a]. A missing key gives an empty string and an
		// empty list.
		final String order = jsonObject.optString("Banner");
		final List<IBannersService> list = new LinkedList<>();
		if (!order.isEmpty()) {
			String[] split = order.split(",");
			for (String p: split) {
				IBannersService banner = null;
				for (IBannersService b: banners) {
					if (((Provider)b).RespondsTo(p)) {
						banner = b;
						break;
					}
				}
				if (banner != null) {
					list.add(banner);
				} else {
					if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
						Log.e(TAG, "System received request for banner from unknown provider: " + p);
					}
				}
			}
		}
		priorities = list;
		//Check if current provider is in priorities list.
		if (!priorities.contains(currentProvider)) {
			HideBanner();
			ShowBanner();
		}
	}

	@Override
	public void RefreshFromCache(@NonNull JSONObject data, long savedOn, long savedUptime) {
		// Cached data goes through Refresh with request id 0, and savedOn and savedUptime are not
		// used.
		Refresh(0, data);
	}

	@NonNull
	@Override
	public JSONObject BuildRefreshQuery(int requestId, @NonNull JSONObject jsonObject, boolean isExtended) {
		// Extended queries carry the parameters of all built providers.
		if (isExtended) {
			Utils.JSONExtendParams(jsonObject, banners);
		}
		return jsonObject;
	}

	/**
	 * The module uses this to receive provider events, and passes the same events on to the
	 * caller's listener.
	 */
	public interface IBanners {

		void OnBannersOpen(@NonNull Parameters.EProviders provider);

		void OnBannersClose(@NonNull Parameters.EProviders provider);

		void OnBannersLoaded(@NonNull Parameters.EProviders provider);

		void OnBannersLoadFailed(@NonNull Parameters.EProviders provider);

	}

}
