/*
 * Forwards the closing of the GDPR consent popup to a native listener, held as a long handle that
 * Release zeroes to stop further calls.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;

@Keep
public class Privacy implements com.obvovel.adsystem.Privacy.IPrivacy {

	@Keep
	public Privacy(long nativeListener) {
		this.nativeListener = nativeListener;
	}

	@Keep
	public void Release() {
		this.nativeListener = 0;
	}

	@Override
	public void OnGDPRConsentPopupClosed() {
		if (nativeListener == 0) {
			return;
		}

		nativeOnGDPRConsentPopupClosed(nativeListener);
	}

	/**
	 * Consent-info loading is ignored here; this class declares no native counterpart, so the
	 * event never leaves Java.
	 */
	@Override
	public void OnGDPRConsentInfoLoaded() {
	}

	private long nativeListener;
	private native void nativeOnGDPRConsentPopupClosed(long nativeListener);
}
