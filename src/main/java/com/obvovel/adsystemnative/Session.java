/*
 * Forwards session updates, failures and cancellations to a native listener, each with an optional
 * user-data value that the native side receives as a long. The handle follows the same rule as the
 * other bridges: Release sets it to zero and later callbacks do nothing.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@Keep
public class Session extends com.obvovel.adsystem.Session.Listener {

	@Keep
	public Session(long nativeListener) {
		this.nativeListener = nativeListener;
	}

	@Keep
	public void Release() {
		this.nativeListener = 0;
	}

	@Override
	public void OnSessionUpdated(@NonNull String data, @Nullable Object userData) {
		if (nativeListener == 0) {
			return;
		}

		// The user data must be a boxed Long: the cast unboxes it and a null becomes 0, so native
		// code cannot tell a missing value from an explicit zero. Any other boxed type throws
		// ClassCastException at this cast.
		nativeOnSessionUpdatedWithUserData(nativeListener, data,
			(userData != null) ? (long)userData:0);
	}

	@Override
	public void OnSessionFailed(@NonNull Error error, @Nullable Object userData) {
		if (nativeListener == 0) {
			return;
		}

		// Only the Error's message is passed, and getMessage may return null.
		nativeOnSessionFailedWithUserData(nativeListener, error.getMessage(),
			(userData != null) ? (long)userData:0);
	}

	@Override
	public void OnSessionCanceled(@Nullable Object userData) {
		if (nativeListener == 0) {
			return;
		}

		nativeOnSessionCanceledWithUserData(nativeListener,
			(userData != null) ? (long)userData:0);
	}

	private long nativeListener;
	private native void nativeOnSessionUpdatedWithUserData(long nativeListener, String data, long userData);
	private native void nativeOnSessionFailedWithUserData(long nativeListener, String message,
		    long userData);
	private native void nativeOnSessionCanceledWithUserData(long nativeListener, long userData);
}
