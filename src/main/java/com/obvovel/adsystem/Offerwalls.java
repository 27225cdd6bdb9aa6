/*
 * Turns the offerwall provider services configured in the params map into one module. It builds
 * the services, subscribes one shared forwarding listener to each, and lets server refresh data
 * choose which service Show uses. Provider events are not passed on directly but queued through
 * the ad system's AddCallback, so the app listener runs wherever those callbacks run. Release
 * unsubscribes and empties the list, after which Show returns false and Refresh matches nothing.
 */
package com.obvovel.adsystem;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvovel.adsystem.modulesservices.IOfferwallsService;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Keep
public class Offerwalls extends Module {
	@NonNull
	private static final String TAG = "AdSystem: Offerwalls";

	@Keep
	public interface IOfferwalls {
		void OnOfferwallsShow(@NonNull Parameters.EProviders provider);
		void OnOfferwallsHide(@NonNull Parameters.EProviders provider);
		void OnOfferwallsPointsReceived(@NonNull Parameters.EProviders provider, int points);
	}

	@Nullable
	final IOfferwalls listener;
	/**
	 * One instance is registered with every provider, so Release removes exactly the object that
	 * was added. Each event is rewrapped in a Runnable and skipped when no app listener was given.
	 */
	private final IOfferwalls providersListener = new IOfferwalls() {
		@Override
		public void OnOfferwallsPointsReceived(@NonNull final Parameters.EProviders provider, final int points) {
			GetAdSystem().AddCallback(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.OnOfferwallsPointsReceived(provider, points);
					}
				}
			});
		}

		@Override
		public void OnOfferwallsShow(@NonNull final Parameters.EProviders provider) {
			GetAdSystem().AddCallback(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.OnOfferwallsShow(provider);
					}
				}
			});
		}

		@Override
		public void OnOfferwallsHide(@NonNull final Parameters.EProviders provider) {
			GetAdSystem().AddCallback(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.OnOfferwallsHide(provider);
					}
				}
			});
		}
	};
	@NonNull
	private IOfferwallsService[] offerwalls = new IOfferwallsService[] { };
	@Nullable
	private IOfferwallsService currentOfferwall = null;

	@Keep
	public Offerwalls(
		@NonNull Communicator communicator,
		@Nullable IOfferwalls listener,
		@NonNull Map<Integer, Object> providersParams
	) {
		super(communicator, "Offerwalls");
		this.listener = listener;

		//
		//	Build providers
		//
		List<IOfferwallsService> list = Provider.<IOfferwallsService>BuildAll(
			Parameters.EModule.OFFERWALLS,
			providersParams,
			IOfferwallsService.class
		);
		offerwalls = list.toArray(new IOfferwallsService[list.size()]);

		//
		//	After provider's preparation, subscribe for provider events
		//
		for (IOfferwallsService offerwall : offerwalls) {
			// Subscribing happens only after the whole list is built, and before PostInit runs.
			offerwall.OfferwallsAddListener(providersListener);
		}

		PostInit();
	}

	@Override
	@Keep
	public void Release() {
		for (IOfferwallsService offerwall : offerwalls) {
			offerwall.OfferwallsRemoveListener(providersListener);
		}
		// Cleared before super.Release, so a Show after release returns false instead of reaching
		// a provider.
		currentOfferwall = null;
		offerwalls = new IOfferwallsService[] { };
		super.Release();
	}

	@Keep
	public boolean Show() {
		return currentOfferwall != null && currentOfferwall.OfferwallsShow();
	}

	@Override
	public void Refresh(int requestId, @NonNull JSONObject data) {
		String name = data.optString("Offerwall");
		for (IOfferwallsService offerwall : offerwalls) {
			// Every built service must also be a Provider for this cast to work. The first service
			// that responds to the name is selected.
			if (((Provider) offerwall).RespondsTo(name)) {
				currentOfferwall = offerwall;
				break;
			}
		}
		// A name that matches nothing leaves any earlier selection in place, so this error is
		// logged only while no provider has ever been chosen.
		if (currentOfferwall == null) {
			if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
				Log.e(TAG, "System received request for Offerwalls from unknown provider: " + name);
			}
		} else {
			currentOfferwall.Refresh();
		}
	}

	@Override
	public void RefreshFromCache(@NonNull JSONObject data, long savedOn, long savedUptime) {
		// Cached data is applied with request id 0; the save times are not used.
		Refresh(0, data);
	}

	@Override
	@NonNull
	public JSONObject BuildRefreshQuery(int requestId, @NonNull JSONObject query, boolean isExtended) {
		if (isExtended) {
			// Provider parameters are added only to extended queries; otherwise the query is returned
			// unchanged.
			Utils.JSONExtendParams(query, offerwalls);
		}
		return query;
	}
}
