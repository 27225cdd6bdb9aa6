/*
 * Passes offerwall show, hide and points-received events to a native listener, turning each
 * provider enum into an int with asInt because the native signatures take only an int. The handle
 * comes from the constructor, and once Release sets it to zero every callback returns early.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.obvovel.adsystem.Parameters;

@Keep
public class Offerwalls implements com.obvovel.adsystem.Offerwalls.IOfferwalls {

	@Keep
	public Offerwalls(long nativeListener) {
		this.nativeListener = nativeListener;
	}

	@Keep
	public void Release() {
		this.nativeListener = 0;
	}

	@Override
	public void OnOfferwallsShow(@NonNull Parameters.EProviders provider) {
		if (nativeListener == 0) {
			return;
		}

		// The provider crosses as its asInt value, so the native side must use the same numbering
		// that asInt defines.
		nativeOnOfferwallsShow(nativeListener, provider.asInt());
	}

	@Override
	public void OnOfferwallsHide(@NonNull Parameters.EProviders provider) {
		if (nativeListener == 0) {
			return;
		}

		nativeOnOfferwallsHide(nativeListener, provider.asInt());
	}

	@Override
	public void OnOfferwallsPointsReceived(@NonNull Parameters.EProviders provider, int points) {
		if (nativeListener == 0) {
			return;
		}

		// Points are passed on exactly as received, with no range check, so zero or negative
		// values reach native code unchanged.
		nativeOnOfferwallsPointsReceived(nativeListener, provider.asInt(), points);
	}

	private long nativeListener;
	private native void nativeOnOfferwallsShow(long nativeListener, int provider);
	private native void nativeOnOfferwallsHide(long nativeListener, int provider);
	private native void nativeOnOfferwallsPointsReceived(long nativeListener, int provider, int points);
}
