package com.obvovel.chefscore;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.obvovel.adsystem.Utils;
import com.obvovel.flyingfever.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * The China flavour's own updater: its manifest, a JSON object such as {"version": "12.2.0"},
 * names the newest version; when it is newer than the app's, the APK's address is offered (a
 * silent check offers nothing). An older or equal version reports no update; a manifest that
 * can't be read reports a failure.
 */
public class AppUpdater {
    private static final String TAG = "AppUpdater";
    private static final int INSTALL_REQUEST = 14477;

    private final MainActivity activity;
    private final String manifestUrl;
    private final String apkUrl;
    private AlertDialog offer = null;
    private volatile boolean destroyed = false;

    public AppUpdater(MainActivity activity, String manifestUrl, String apkUrl) {
        this.activity = activity;
        this.manifestUrl = manifestUrl;
        this.apkUrl = apkUrl;
    }

    public void requestUpdateCheck() {
        check(false);
    }

    public void requestUpdateCheckSilent() {
        check(true);
    }

    /** An offer the user didn't turn down is shown again. */
    public void onResume() {
        if (offer != null && !offer.isShowing()) {
            offer.show();
        }
    }

    public void onDestroy() {
        destroyed = true;
        if (offer != null) {
            offer.dismiss();
            offer = null;
        }
    }

    /** Back from the installer: if the app was not replaced, onResume offers the update again. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == INSTALL_REQUEST) {
            Log.d(TAG, "Installer closed with result " + resultCode);
        }
    }

    private void check(final boolean silent) {
        new Thread(() -> {
            final MainActivity.Version latest;
            final MainActivity.Version current;
            try {
                latest = activity.new Version(new JSONObject(read(manifestUrl)).getString("version"));
                current = activity.new Version(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
            } catch (Exception e) {
                Log.w(TAG, "Update check failed", e);
                if (!destroyed) activity.runOnUiThread(activity::onAppUpdaterFailed);
                return;
            }
            if (destroyed) return;
            activity.runOnUiThread(() -> {
                if (latest.compareTo(current) <= 0) {
                    activity.onAppUpdaterNoNewUpdateFound();
                } else if (!silent) {
                    offer = new AlertDialog.Builder(activity)
                            .setMessage("Version " + latest.get() + " is available.")
                            .setPositiveButton("Update", (dialog, which) -> {
                                activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)), INSTALL_REQUEST);
                            })
                            .setNegativeButton("Later", (dialog, which) -> offer = null)
                            .show();
                }
            });
        }, TAG).start();
    }

    private static String read(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        try {
            return Utils.InputStreamToString(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }
}
