/*
 * Tests the dialogs the engine opens on MainActivity. The server box holds the app while it is
 * shown and answers serverSelect(2) for the negative button and serverSelect(1) for cancel,
 * resuming the app after each. The dev console warning becomes a toast, and rate opens the store
 * page through an installed viewer. The terms popup has two links and stores TOS_ACCEPTED as
 * "true" or "false", and declining ends the game loop.
 */
package com.obvovel.flyingfever;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.seldera.gear.GameLoop;
import com.seldera.gear.GearHost;

import engine.EngineCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest
{
    /**
     * Idles first, so a dialog posted to the UI thread is already shown.
     */
    private static AlertDialog shown()
    {
        GearHost.idleUi();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        GearHost.idleUi();
    }

    @Test
    public void engineDialogsAnswerTheEngine() throws Exception
    {
        MainActivity activity = AppHost.start().get();
        EngineCalls.clear();

        // Empty button labels still show the message.
        activity.showMessageBox("News", "A new plane", "", "");
        assertEquals("A new plane", shadowOf(shown()).getMessage().toString());

        activity.showSelectServerBox("Server", "Pick one", "Europe", "Asia");
        EngineCalls.await("engine: MainActivity.holdApp()");
        press(shown(), DialogInterface.BUTTON_NEGATIVE);
        activity.showSelectServerBox("Server", "Pick one", "Europe", "Asia");
        shown().cancel();
        GearHost.idleUi();
        String calls = EngineCalls.await("engine: MainActivity.serverSelect(1)");
        // The negative press was answered before the cancel.
        assertTrue(calls, calls.indexOf("serverSelect(2)") < calls.indexOf("serverSelect(1)"));
        assertEquals(2, EngineCalls.count("engine: MainActivity.resumeApp()"));

        activity.showDevConsoleWarning("Dev", "Console is on", "OK");
        GearHost.idleUi();
        assertEquals("Console is on", ShadowToast.getTextOfLatestToast());

        // rate: yes opens the store page while online
        AppHost.installViewerFor(activity, "https://play.google.com/store/apps/details?id=com.obvovel.flyingfever");
        activity.rate("Rate us", "Like it?", "Yes", "No");
        press(shown(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.obvovel.flyingfever"),
                shadowOf(activity).getNextStartedActivity().getData());

        // terms of service: the two phrases are links; accepting is remembered
        String text = "\u8bf7\u9605\u8bfb\u670d\u52a1\u6761\u6b3e\u548c\u9690\u79c1\u653f\u7b56";
        // The text contains two phrases that become ClickableSpan links.
        activity.showTermsOfServicePopup("Terms", text, "Accept", "Decline");
        AlertDialog terms = shown();
        TextView body = (TextView) shadowOf(terms).getView();
        ClickableSpan[] links = ((Spanned) body.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // The second link opens the privacy page.
        links[1].onClick(body);
        assertEquals(Uri.parse("https://studio.example/privacy/privacycn"), shadowOf(activity).getNextStartedActivity().getData());
        press(terms, DialogInterface.BUTTON_POSITIVE);
        assertEquals("true", PreferenceManager.getDefaultSharedPreferences(activity).getString("TOS_ACCEPTED", null));

        // declining is remembered too, and the game quits
        GameLoop loop = GameLoop.s_theLoop;
        activity.showTermsOfServicePopup("Terms", text, "Accept", "Decline");
        press(shown(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("false", PreferenceManager.getDefaultSharedPreferences(activity).getString("TOS_ACCEPTED", null));
        loop.join(5000);
        assertFalse(loop.isAlive());
    }
}
