/*
 * Relays cloud-save and player-connection events from the Java saves module to a native listener.
 * Each callback checks the handle set by the constructor and cleared by Release, then forwards its
 * arguments; the only conversion is turning ESaveState into an int.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.obvovel.adsystem.Saves.ESaveState;

@Keep
public class Saves implements com.obvovel.adsystem.Saves.ISaves {

	@Keep
	public Saves(long nativeListener) {
		this.nativeListener = nativeListener;
	}

	@Keep
	public void Release() {
		this.nativeListener = 0;
	}

	@Override
	public void OnSavesModuleReady() {
		if (nativeListener == 0) {
			return;
		}

		nativeOnSavesModuleReady(nativeListener);
	}

	@Override
	public void OnPlayerConnect(String userId) {
		if (nativeListener == 0) {
			return;
		}

		// The userId parameter carries no nullness annotation, so a null value is passed straight
		// through to native code.
		nativeOnPlayerConnect(nativeListener, userId);
	}

	@Override
	public void OnPlayerDisconnect() {
		if (nativeListener == 0) {
			return;
		}

		nativeOnPlayerDisconnect(nativeListener);
	}

	@Override
	public void OnPlayerConnectionError() {
		if (nativeListener == 0) {
			return;
		}

		nativeOnPlayerConnectionError(nativeListener);
	}

	@Override
	public void OnSavesConnectionError() {
		if (nativeListener == 0) {
			return;
		}

		nativeOnSavesConnectionError(nativeListener);
	}

	@Override
	public void OnSavesConflict(int slot, @NonNull byte[] serverData, int serverProgress,
		    @NonNull String serverMetadata) {
		if (nativeListener == 0) {
			return;
		}

		// All four conflict details (slot, server bytes, progress and metadata) go across
		// unchanged; this class keeps none of them and makes no choice between server and local
		// data.
		nativeOnSavesConflict(nativeListener, slot, serverData, serverProgress, serverMetadata);
	}

	@Override
	public void OnSavesStateChanged(@NonNull ESaveState state) {
		if (nativeListener == 0) {
			return;
		}

		// The state crosses as its asInt value, so native code must share that numbering.
		nativeOnSavesStateChanged(nativeListener, state.asInt());
	}

	/**
	 * Native handle: zero means released, and every callback returns early while it is zero.
	 */
	private long nativeListener;
	private native void nativeOnSavesModuleReady(long nativeListener);
	private native void nativeOnPlayerConnect(long nativeListener, String userId);
	private native void nativeOnPlayerDisconnect(long nativeListener);
	private native void nativeOnPlayerConnectionError(long nativeListener);
	private native void nativeOnSavesConnectionError(long nativeListener);
	private native void nativeOnSavesConflict(long nativeListener, int slot, byte[] serverData,
		    int serverProgress, String serverMetadata);
	private native void nativeOnSavesStateChanged(long nativeListener, int state);
}
