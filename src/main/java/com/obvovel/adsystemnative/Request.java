/*
 * Bridges a network request's lifecycle to a native listener: cancellation, failure, receipt of a
 * response, and the outcome of validating it. A failure is reduced to an ECode before it crosses,
 * and responses travel as separate body and digest strings because the native signatures take
 * plain strings. As in the other bridges, Release zeroes the handle and every callback then does
 * nothing.
 */
package com.obvovel.adsystemnative;

import android.util.Pair;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.obvovel.adsystem.Request.ECode;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

@Keep
public class Request extends com.obvovel.adsystem.Request.Listener {

	@Keep
	public Request(long nativeListener) {
		this.nativeListener = nativeListener;
	}

	@Keep
	public void Release() {
		this.nativeListener = 0;
	}

	@Override
	public void OnRequestCanceled() {
		if (nativeListener == 0) {
			return;
		}

		nativeOnRequestCanceled(nativeListener);
	}

	@Override
	public void OnRequestFailed(@NonNull Error cause) {
		if (nativeListener == 0) {
			return;
		}

		// The wrapped exception picks the code, checked from most to least specific:
		// UnknownHostException and SocketTimeoutException are both IOException subclasses, so
		// testing IOException first would map them to CANNOT_CONNECT. A null cause, or any other
		// exception type, leaves the code as UNKNOWN.
		ECode code = ECode.UNKNOWN;
		Throwable error = cause.getCause();
		if (error instanceof UnknownHostException) {
			code = ECode.UNRESOLVED_HOST;
		} else if (error instanceof SocketTimeoutException) {
			code = ECode.TIMEOUT;
		} else if (error instanceof IOException) {
			code = ECode.CANNOT_CONNECT;
		}

		// Only the code's int value and the outer Error's message cross to native code; the
		// wrapped exception itself goes no further.
		nativeOnRequestFailed(nativeListener, code.asInt(), cause.getMessage());
	}

	@Override
	public boolean OnResponseReceived(@NonNull Pair<String, String> response) {
		// With the handle zero the response is answered with false and native code is not called.
		boolean result = false;

		if (nativeListener != 0) {
			// Pair.first is the response body and second its digest.
			result = nativeOnResponseReceived(nativeListener, response.first, response.second);
		}

		return result;
	}

	@Override
	public void OnResponseValidationFailed(@NonNull Pair<String, String> response) {
		if (nativeListener == 0) {
			return;
		}

		nativeOnResponseValidationFailed(nativeListener, response.first, response.second);
	}

	@Override
	public void OnResponseValidated(@NonNull String response) {
		if (nativeListener == 0) {
			return;
		}

		nativeOnResponseValidated(nativeListener, response);
	}

	private long nativeListener;
	private native void nativeOnRequestCanceled(long nativeListener);
	private native void nativeOnRequestFailed(long nativeListener, int code, String message);
	private native boolean nativeOnResponseReceived(long nativeListener, String body, String digest);
	private native void nativeOnResponseValidationFailed(long nativeListener, String body, String digest);
	private native void nativeOnResponseValidated(long nativeListener, String response);
}
