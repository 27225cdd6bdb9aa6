/*
 * Hands reward-point grants to a native listener and returns the listener's boolean answer to the
 * Java caller.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;

@Keep
public class Points implements com.obvovel.adsystem.Points.IPoints {

	@Keep
	public Points(long nativeListener) {
		this.nativeListener = nativeListener;
	}

	@Keep
	public void Release() {
		this.nativeListener = 0;
	}

	@Override
	public boolean OnPointsReceived(String rewardName, int count, int type) {
		// Starts as false, so after Release (handle zero) every grant is answered with false.
		boolean result = false;

		if (nativeListener != 0) {
			result = nativeOnPointsReceived(nativeListener, rewardName, count, type);
		}

		return result;
	}

	private long nativeListener;
	public native boolean nativeOnPointsReceived(long nativeListener, String rewardName, int count, int type);
}
