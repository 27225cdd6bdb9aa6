/*
 * Tests ChefsCore's dialogs and device queries on a GearActivity. The text input dialog answers
 * the engine once per dialog: a submit with the trimmed text on OK, and a callback clear on
 * Cancel, on dismiss, or when no activity is left. It also covers the alert box and the immersive
 * flags restored after it, the system spinner, the error dialog, build and screen info, and the
 * launcher's fatal dialog on a device without OpenGL ES 3.0.
 */
package com.obvovel.chefscore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.seldera.gear.GearActivity;
import com.seldera.gear.GearHost;

import engine.EngineCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChefsCoreTest
{
    /**
     * Idles the UI so the posted dialog is shown before the latest one is taken.
     */
    private static AlertDialog textInputDialog(ChefsCore core, String value)
    {
        core.showTextInputDialog("Your name?", value, "name", "Cancel", "OK");
        GearHost.idleUi();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void textInputDialogAnswersTheEngineOnce() throws Exception
    {
        GearActivity activity = GearHost.start(GearActivity.class).get();
        ChefsCore core = new ChefsCore();
        EngineCalls.clear();

        AlertDialog dialog = textInputDialog(core, "  Ann  ");
        // The input field is the first child of the dialog's FrameLayout view.
        EditText field = (EditText) ((FrameLayout) shadowOf(dialog).getView()).getChildAt(0);
        assertEquals("  Ann  ", field.getText().toString());
        // The field holds "  Ann  ", but the engine receives "Ann".
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GearHost.idleUi();
        assertFalse(dialog.isShowing());

        // Cancel and a plain dismiss each clear the callback, which gives the count of 2 below.
        textInputDialog(core, "x").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        GearHost.idleUi();
        textInputDialog(core, "y").dismiss();
        GearHost.idleUi();

        assertEquals(1, EngineCalls.count("engine: ChefsCore.nativeHandleTextInputDialogSubmit(\"Ann\")"));
        assertEquals(2, EngineCalls.count("engine: ChefsCore.nativeClearTextInputDialogCallback()"));
        // Counting by prefix shows that neither Cancel nor dismiss sent a submit.
        assertEquals(1, EngineCalls.count("engine: ChefsCore.nativeHandleTextInputDialogSubmit"));

        // asked once the activity is gone: the pending callback is cleared
        activity.onNativeExit();
        // No idleUi follows, yet the count is already 3, so the clear happens during the call
        // itself.
        core.showTextInputDialog("Your name?", "z", "name", "Cancel", "OK");
        assertEquals(3, EngineCalls.count("engine: ChefsCore.nativeClearTextInputDialogCallback()"));
    }

    @Test
    public void dialogsSpinnerAndDeviceInfo()
    {
        GearActivity activity = GearHost.start(GearActivity.class).get();
        ChefsCore core = new ChefsCore();

        core.showAlertBox("Title", "Body", "Fine");
        GearHost.idleUi();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Body", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GearHost.idleUi();
        // closing a dialog brings the immersive flags back
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                activity.getWindow().getDecorView().getSystemUiVisibility()
                        & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));

        ChefsCore.enableSystemSpinner(true);
        GearHost.idleUi();
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        // The same spinner dialog is hidden, not replaced.
        ChefsCore.enableSystemSpinner(false);
        GearHost.idleUi();
        assertFalse(spinner.isShowing());

        activity.processError("disk full");
        GearHost.idleUi();
        assertEquals("disk full", shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Build values "12.1.1" and 2211 as this test setup reports them.
        assertEquals("12.1.1", core.getBuildVersion());
        assertEquals(2211, core.getBuildNumber());
        assertTrue(core.isSmallScreen());
        assertTrue(core.getRefreshRate() > 0);
        core.requestApkUpdateCheck(); // GearActivity has no update check: nothing happens
    }

    @Test
    public void noOpenGlEs3ShowsTheFatalDialogAndNoView()
    {
        // the launcher, as the user starts the app
        GearActivity activity = Robolectric.buildActivity(com.obvovel.flyingfever.MainActivity.class).setup().get();
        GearHost.idleUi();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fatal error", shadowOf(dialog).getTitle().toString());
        assertEquals("This device has no support for OpenGL ES 3.0", shadowOf(dialog).getMessage().toString());
        // No game view is created, and the neutral button finishes the activity.
        assertNull(GearActivity.getView());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        GearHost.idleUi();
        assertTrue(activity.isFinishing());
    }
}
