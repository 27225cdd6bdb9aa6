package com.obvovel.flyingfever;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Crashlytics
{
	public native void nativeSetupJNI();

	/**
	 * @param enabled - whether crashlytics should collect crash data or not
	 */
	public void Init(boolean enabled)
	{
		// Reports queued while the setting was different are sent or deleted to match the new
		// setting.
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled);
		if (enabled){
			FirebaseCrashlytics.getInstance().sendUnsentReports();
		}
		else {
			FirebaseCrashlytics.getInstance().deleteUnsentReports();
		}
	}

	public void SetUserId(String userProfileId)
	{
		FirebaseCrashlytics.getInstance().setUserId(userProfileId);
	}

	public void SetParameter(String key, int value)
	{
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	public void SetParameter(String key, String value)
	{
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	public void SetParameter(String key, boolean value)
	{
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	public void SetParameter(String key, long value)
	{
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	public void SetParameter(String key, float value)
	{
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	public void SetParameter(String key, double value)
	{
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}

	/**
	 * Adds a message to the logs attached to crash reports.
	 * @param msg message to log
	 */
	public void Log(String msg)
	{
		FirebaseCrashlytics.getInstance().log(msg);
	}

	/**
	 * Sends a handled assert to crashlytics as a non-fatal exception.
	 * The "Send" stack frame is replaced with "filename:line" so reports group by source location.
	 * @param filename source file of the assert
	 * @param line source line of the assert
	 * @param comment description of the error
	 */
	public void Send(String filename, int line, String comment)
	{
		final String fakeLocation = filename + ":" + line;
		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		Exception exception = new Exception(comment);
		StackTraceElement[] stackTraceElements = exception.getStackTrace();
		for (int i = 0; i < stackTraceElements.length; i++) {
			// Matches by method name only, so renaming this method leaves the trace unchanged.
			// Caller frames below it are kept.
			if (stackTraceElements[i].getMethodName().equals("Send")) {
				stackTraceElements[i] = new StackTraceElement("", fakeLocation, "", line);
				exception.setStackTrace(stackTraceElements);
				break;
			}
		}
		// Recorded as non-fatal; the app keeps running.
		crashlytics.recordException(exception);
	}

	/**
	 * Sends a handled assert to crashlytics as a non-fatal exception.
	 * The method name of the "Send" stack frame is replaced with the given filename.
	 * @param filename value that identifies the source of the error
	 * @param comment description of the error
	 */
	public void Send(String filename, String comment)
	{
		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		Exception exception = new Exception(comment);
		StackTraceElement[] stackTraceElements = exception.getStackTrace();
		for (int i = 0; i < stackTraceElements.length;i++) {
			StackTraceElement element = stackTraceElements[i];
			if (element.getMethodName().equals("Send")) {
				// Keeps this frame's class, file and line; only the method name becomes filename.
				stackTraceElements[i] = new StackTraceElement(
					element.getClassName(),
					filename,
					element.getFileName(),
					element.getLineNumber());
				exception.setStackTrace(stackTraceElements);
				break;
			}
		}
		crashlytics.recordException(exception);
	}
}
