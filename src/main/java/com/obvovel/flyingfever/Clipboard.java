/*
 * Copies a string to the system clipboard. One abstract operation has two implementations: one
 * calls setText on the older text ClipboardManager, and the other wraps the text in a plain-text
 * ClipData. Build always returns the ClipData-based one.
 */
package com.obvovel.flyingfever;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;

public abstract class Clipboard
{
	public abstract void CopyText(String text);
	
	/**
	 * Does not check the device API level.
	 */
	public static Clipboard Build(Activity activity)
	{
		return new HoneycombClipboard(activity);
	}

    public static class BaseClipboard extends Clipboard
	{
		private final Activity activity;
		public BaseClipboard(Activity activity)
		{
			this.activity = activity;
		}
		
		public void CopyText(String text)
		{
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			// If getSystemService returns null, the copy is skipped without any error.
			if (clipboard != null)
				clipboard.setText(text);
		}
	}

	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    public static class HoneycombClipboard extends Clipboard
	{
		private final Activity activity;
		public HoneycombClipboard(Activity activity)
		{
			this.activity = activity;
		}
		
		public void CopyText(String text)
		{
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null)
	        {
	            // "text" is the clip's label, not its content.
	            ClipData clip = ClipData.newPlainText("text", text);
	            clipboard.setPrimaryClip(clip);
	        }
		}
	}
	
}
