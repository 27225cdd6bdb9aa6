/*
 * Relays offer update, next-offer and expiry events to a native listener whose handle comes from
 * the constructor. Each callback forwards its arguments unchanged, and Release zeroes the handle
 * so later events are dropped instead of reaching native code.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public class Offers implements com.obvovel.adsystem.Offers.IOffers {

	@Keep
	public Offers(long nativeListener) {
		this.nativeListener = nativeListener;
	}

	@Keep
	public void Release() {
		this.nativeListener = 0;
	}

	@Override
	public void OnOffersUpdate(int offer, int offerType, int offerTime,
		    @NonNull String offerData) {
		if (nativeListener == 0) {
			return;
		}

		nativeOnOffersUpdate(nativeListener, offer, offerType, offerTime, offerData);
	}

	@Override
	public void OnOffersUpdateNext(int offerType, int offerTime) {
		if (nativeListener == 0) {
			return;
		}

		nativeOnOffersUpdateNext(nativeListener, offerType, offerTime);
	}

	@Override
	public void OnOffersExpired() {
		if (nativeListener == 0) {
			return;
		}

		nativeOnOffersExpired(nativeListener);
	}

	/**
	 * Each callback tests this handle for zero before its native call, so after Release no event
	 * reaches native code.
	 */
	private long nativeListener;
	public native void nativeOnOffersUpdate(long nativeListener, int offer,
		    int offerType, int offerTime, String offerData);
	public native void nativeOnOffersUpdateNext(long nativeListener, int offerType,
		    int offerTime);
	public native void nativeOnOffersExpired(long nativeListener);
}
