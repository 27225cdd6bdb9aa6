/*
 * Starts the app with a server answer that names AdMob for banners and creates Banners before
 * consent is given. It then consents, starts the communicator and shows a banner. Checks that the
 * banner sits in the ad system's bottom layout, whose parent is the game's root view, and that
 * Hide sets both the layout and the banner to GONE.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;

import com.seldera.gear.GearActivity;
import com.seldera.gear.GearHost;

import engine.EngineCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The banner the server names, in the app's bottom layout on the root view. */
@RunWith(RobolectricTestRunner.class)
public class BannersTest
{
    @Test
    public void bannerShowsInTheBottomLayoutAndHides() throws Exception
    {
        AdSystem adSystem = AdHost.startApp("{\"ss\": {\"Banner\": \"AdMob\"}}");
        EngineCalls.clear();
        Communicator communicator = AdHost.communicator();
        AdHost.params.put(Parameters.EKey.ADMOB_FLAGS, Parameters.EModule.BANNERS);
        AdHost.params.put(Parameters.EKey.ADMOB_BANNERS_AD_UNIT_ID, "ca-app-pub-000/222");
        // created while consent is still unknown: AdMob has no view yet
        Banners banners = new Banners(communicator, new com.obvovel.adsystemnative.Banners(6), AdHost.params);
        GearHost.idleUi();
        AdHost.consent();
        communicator.Start();
        // Show is called only after the server's answer, which names the banner provider, has
        // arrived.
        AdHost.runCallbacksUntil(() -> EngineCalls.count("nativeOnCommunicatorResponseReceived") > 0);
        banners.Show();
        AdHost.runCallbacksUntil(() -> EngineCalls.count("nativeOnBannersLoaded") > 0);
        EngineCalls.await("engine: Banners.nativeOnBannersLoaded(6, 2)");

        LinearLayout bottom = adSystem.GetBannersLayout();
        assertSame(GearActivity.getRoot(), bottom.getParent());
        View banner = bottom.getChildAt(0);
        // The banner's visibility can change in a later callback, so the test waits for it rather
        // than checking at once.
        AdHost.runCallbacksUntil(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, bottom.getVisibility());
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue("the ad is drawn in the banner", ((android.view.ViewGroup) banner).getChildCount() > 0);

        banners.Hide();
        // Hide takes effect on the UI thread, so the looper is run before checking.
        GearHost.idleUi();
        assertEquals(View.GONE, bottom.getVisibility());
        assertEquals(View.GONE, banner.getVisibility());
    }
}
