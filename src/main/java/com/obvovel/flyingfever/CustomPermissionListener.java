/*
 * Shows a one-time explanation dialog before a permission request made through the ad system. A
 * permission with an explanation string gets a dialog the first time it is asked for; a
 * per-permission flag in private preferences then makes later requests go straight to onSuccess.
 * Permissions without an explanation go straight to onFailure.
 */
package com.obvovel.flyingfever;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.widget.TextView;

import com.obvovel.adsystem.AdSystem;

import java.util.HashMap;

public class CustomPermissionListener implements AdSystem.PermissionDialogListener
{
	private static final String PREFERENCES = "CustomPermissionListener";
	private Activity activity;

	/**
	 * Only these two permissions have explanation texts; any other permission is treated as
	 * unknown.
	 */
	static private HashMap<String, Integer> permissionExplanations = new HashMap<>();
	static {
		permissionExplanations.put(Manifest.permission.ACCESS_COARSE_LOCATION, R.string.access_coarse_location);
		permissionExplanations.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.write_external_storage);
	}

	public CustomPermissionListener(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void OnRequestPermissionDialog(final String permission, final Runnable onSuccess, final Runnable onFailure)
	{
		final Integer messageID = permissionExplanations.get(permission);

		if (messageID == null) {
			// skip explaining unknown permissions and let the caller decide what to do
			if (onFailure != null) {
				onFailure.run();
			}
		}
		else
		{
			SharedPreferences preferences = this.activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
			// The flag defaults to 0, so a permission never seen before shows the dialog; it is
			// set to 1 before the dialog appears, so the dialog is shown at most once even if it
			// is dismissed or the app exits first.
			if (preferences.getInt(permission, 0) != 1)
			{
				preferences.edit().putInt(permission, 1).apply();


				// The caller may be on any thread, so the dialog is built on the UI thread.
				this.activity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						// show dialog box for the first time
						AlertDialog.Builder builder = new AlertDialog.Builder(activity,
								android.R.style.Theme_Material_Dialog_Alert);

						builder.setMessage(activity.getString(messageID));
						builder.setPositiveButton(activity.getString(R.string.button_continue), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (onSuccess != null) {
									onSuccess.run();
								}
							}
						});
						// Dismissing the dialog, e.g. with back, continues the same way as the
						// button, so from this dialog onFailure is never called.
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								if (onSuccess != null) {
									onSuccess.run();
								}
							}
						});

						// Padding is given in dp and scaled to pixels, e.g. on a density of 2.0
						// the left padding is 23 times 2 = 46 px.
						float density = activity.getApplicationContext().getResources().getDisplayMetrics().density;
						final TextView customTitle = new TextView(builder.getContext());
						customTitle.setTextSize(18);
						customTitle.setTextColor(Color.WHITE);
						customTitle.setTypeface(null, Typeface.BOLD);
						customTitle.setGravity(Gravity.LEFT | Gravity.START);
						customTitle.setPadding((int) (23 * density), (int) (21 * density), (int) (22 * density), (int) (5 * density));
						customTitle.setText(activity.getString(R.string.permission_request_title));
						customTitle.setSingleLine(false);
						builder.setCustomTitle(customTitle);

						AlertDialog dialog = builder.create();
						dialog.show();
					}
				});
			}
			else {
				// explanation was already shown once for this permission, proceed
				if (onSuccess != null) {
					onSuccess.run();
				}
			}
		}
	}
}
