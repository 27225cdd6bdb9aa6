/*
 * Forwards offerwall load results from the Java ad system to a native listener identified by a
 * long handle. The handle is set by the constructor and zeroed by Release, and once it is zero
 * both callbacks return without calling into native code.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;

@Keep
public class ObvovelOfferwall implements com.obvovel.adsystem.ObvovelOfferwall.IObvovelOfferwall {

	@Keep
	public ObvovelOfferwall(long nativeListener) {
		this.nativeListener = nativeListener;
	}

	@Keep
	public void Release() {
		this.nativeListener = 0;
	}

	@Override
	public void OnObvovelOfferwallLoaded(int loadedOffers) {
		if (nativeListener == 0) {
			return;
		}

		nativeOnObvovelOfferwallLoaded(nativeListener, loadedOffers);
	}

	@Override
	public void OnObvovelOfferwallLoadFailed() {
		if (nativeListener == 0) {
			return;
		}

		nativeOnObvovelOfferwallLoadFailed(nativeListener);
	}

	private long nativeListener;
	private native void nativeOnObvovelOfferwallLoaded(long nativeListener, int loadedOffers);
	private native void nativeOnObvovelOfferwallLoadFailed(long nativeListener);
}
