/*
 * Hands server-granted rewards to the app and reports back which ones were taken. Refresh starts a
 * batch only when none is in flight and asks the listener about each reward on the ad system
 * callback path. It then sends the accepted rewards as a consume request. The request listener
 * retries failures and cancellations, and when the batch is done it clears the state so the next
 * refresh can start a new one. The lock guards the consuming flag and the pending request body.
 */
package com.obvovel.adsystem;

import android.util.Log;
import android.util.Pair;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;

@Keep
public class Points extends Module {
	@NonNull
	private static final String TAG = "AdSystem: Points";

	public static final int POINTS_DEFAULT = 0;
	public static final int POINTS_PREMIUM = 1;

	@Keep
	public interface IPoints {
		/**
		 * Returning true marks the reward as taken. Returning false, or having no listener, leaves
		 * the reward out of the consume request.
		 */
		boolean OnPointsReceived(String rewardName, int count, int type);
	}

	@Nullable
	final IPoints listener;
	@NonNull
	private final Object lock = new Object();
	/**
	 * Cancellation and failure share the same retry path. Validation success and validation
	 * failure both end the batch without a retry.
	 */
	@NonNull
	private final Request.Listener requestListener = new Request.Listener() {
		@Override
		public void OnRequestCanceled() {
			// retryCount is decremented inside the delayed task. With CONSUME_RETRIES at 3, a
			// request that keeps failing is sent 4 times: failures at counts 3, 2 and 1 each
			// schedule another try 30 seconds later, and a failure at 0 drops the batch.
			if (retryCount == 0) {
				synchronized (lock) {
					consuming = false;
					consume = null;
				}
			} else {
				Communicator().PushTask(new Runnable() {
					@Override
					public void run() {
						retryCount--;
						// The body stays set until the batch ends, so each retry resends the same
						// rewards.
						Assert.assertNotNull(consume);
						Request.Data data = new Request.Data(consume);
						Connection().RequestStartWithListener(data, requestListener);
					}
				}, 30000L);
			}
		}

		@Override
		public void OnRequestFailed(@NonNull Error error) {
			if (retryCount == 0) {
				synchronized (lock) {
					consuming = false;
					consume = null;
				}
			} else {
				Communicator().PushTask(new Runnable() {
					@Override
					public void run() {
						retryCount--;
						Assert.assertNotNull(consume);
						Request.Data data = new Request.Data(consume);
						Connection().RequestStartWithListener(data, requestListener);
					}
				}, 30000L);
			}
		}

		@Override
		public void OnResponseValidationFailed(@NonNull Pair<String, String> responseData) {
			synchronized (lock) {
				consuming = false;
				consume = null;
			}
		}

		@Override
		public void OnResponseValidated(@NonNull String response) {
			synchronized (lock) {
				consuming = false;
				consume = null;
			}
		}
	};
	/**
	 * True from the moment a batch is accepted until its request finishes or runs out of retries.
	 * While it is true, new rewards are ignored.
	 */
	private boolean consuming = false;
	// A batch whose consume request fails or is canceled is sent again up to this many times.
	private static final int CONSUME_RETRIES = 3;
	private int retryCount = 0;
	/**
	 * Body of the in-flight consume request, in the form {"consume": [rewards]}.
	 */
	@Nullable
	private JSONObject consume = null;

	@Keep
	@SuppressWarnings("unused")
	public Points(
		@NonNull Communicator communicator,
		@Nullable IPoints listener
	) {
		super(communicator, "Points");
		this.listener = listener;
		PostInit();
	}

	@Override
	public void Refresh(int requestId, @NonNull final JSONObject data) {
		final JSONArray rewards = data.optJSONArray("rewards");

		// Checking and setting consuming under one lock stops two refreshes from both starting a
		// batch.
		synchronized (lock) {
			if (consuming) {
				return;
			}
			if (rewards == null || rewards.length() == 0) {
				return;
			}
			consuming = true;
			// The retry budget is reset for every new batch.
			retryCount = CONSUME_RETRIES;
		}

		GetAdSystem().AddCallback(new Runnable() {
			@Override
			public void run() {
				JSONArray consumeRewards = new JSONArray();

				for (int i = 0; i < rewards.length(); ++i) {
					JSONObject reward = rewards.optJSONObject(i);
					String name = reward.optString("name");
					int count = Utils.OptIntFormJson(reward, "count", 0);
					int type = Utils.OptIntFormJson(reward, "type", 0);

					// Example: a reward with count 5 that the listener refuses gets count 0 and is
					// not reported. A reward the server sends with a count of 0 or below is also
					// left out, even if the listener accepts it.
					if (listener == null || !listener.OnPointsReceived(name, count, type)) {
						if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
							Log.w(TAG, "Points wasn't consumed!");
						}
						count = 0;
					}

					if (count > 0) {
						consumeRewards.put(reward);
					}
				}

				consume = new JSONObject();
				try {
					consume.put("consume", consumeRewards);
				}
				catch (JSONException e) {
					if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
						Log.e(TAG, "Exception while building points' consume request!");
					}
				}

				// The request is sent even when no reward was accepted, in which case it carries
				// an empty array.
				Request.Data data = new Request.Data(consume);
				Connection().RequestStartWithListener(data, requestListener);
			}
		});
	}
}
