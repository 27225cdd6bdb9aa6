/*
 * Tests AppUpdater against a local FileServer that holds the manifest and the apk address. A
 * manifest version equal to the build's reports that no update was found, a newer one offers the
 * apk in a dialog only on a non-silent check, and a missing manifest reports a failure. Results
 * are read from engine calls and from the Robolectric dialog and intent shadows.
 */
package com.obvovel.chefscore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;

import com.obvovel.flyingfever.AppHost;
import com.obvovel.flyingfever.MainActivity;
import com.obvovel.gcs.FileServer;
import com.seldera.gear.GearHost;

import engine.EngineCalls;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest
{
    /**
     * Idles the UI and sleeps 10 ms, up to 500 times (about 5 seconds), then asserts, so a timeout
     * fails the test.
     */
    private static void awaitUi(java.util.function.BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) { GearHost.idleUi(); Thread.sleep(10); }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void updaterComparesVersionsAndOffersTheApk() throws Exception
    {
        MainActivity activity = AppHost.start().get();
        EngineCalls.clear();
        activity.requestApkUpdateCheck();
        // MainActivity's own check records no AppUpdater engine call in this build.
        assertEquals("this flavour has no updater", 0, EngineCalls.count("AppUpdater"));

        FileServer server = new FileServer();
        AppUpdater updater = new AppUpdater(activity, server.url("/manifest.json"), server.url("/game.apk"));
        server.files.put("/manifest.json", "{\"version\": \"12.1.1\"}".getBytes(StandardCharsets.UTF_8));
        updater.requestUpdateCheck();
        // The manifest's version equals the build version, so exactly one no-update call is
        // expected.
        awaitUi(() -> EngineCalls.count("engine: MainActivity.onAppUpdaterNoNewUpdateFoundNative()") == 1);

        server.files.put("/manifest.json", "{\"version\": \"12.10\"}".getBytes(StandardCharsets.UTF_8));
        updater.requestUpdateCheckSilent();
        // Gives the background check time to finish before the UI is idled and the absence of a
        // dialog is checked.
        Thread.sleep(300);
        GearHost.idleUi();
        assertNull("a silent check offers nothing", ShadowAlertDialog.getLatestAlertDialog());
        updater.requestUpdateCheck();
        awaitUi(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GearHost.idleUi();
        // Accepting the offer starts an activity for result whose data is the apk address.
        assertEquals(Uri.parse(server.url("/game.apk")), shadowOf(activity).getNextStartedActivityForResult().intent.getData());

        server.files.remove("/manifest.json");
        updater.requestUpdateCheck();
        awaitUi(() -> EngineCalls.count("engine: MainActivity.onAppUpdaterFailedNative()") == 1);
        // The failure is not also reported as no update: the count stays at the 1 from the first
        // check.
        assertEquals(1, EngineCalls.count("NoNewUpdateFound"));
    }
}
