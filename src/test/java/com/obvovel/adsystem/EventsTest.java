/*
 * Starts the app with a server answer that gives AdMob a rewarded unit and Adjust event tokens,
 * consents, then creates the Events, Video, Interstitials and Offerwalls modules on one
 * communicator. Checks that a game event is logged and queued by Adjust under its server-given
 * token, and that a shown rewarded video queues ad revenue and the reward event. Interstitials and
 * offerwalls are asserted to refuse to show.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.*;

import com.seldera.gear.GearHost;

import engine.EngineCalls;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Ad events and revenue reach the Adjust provider through the Events module. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest
{
    private static void awaitAdjustPackage(String name) throws InterruptedException
    {
        // The Adjust SDK logs each queued package as "Added package", ending with the package's
        // name, which is what the wait matches.
        GearHost.awaitLog("Adjust", message -> message.startsWith("Added package") && message.endsWith(name));
    }

    @Test
    public void adEventsAndRevenueReachAdjust() throws Exception
    {
        // The answer maps AdReward and LevelUp to their Adjust tokens; the test checks that these
        // tokens appear in the Adjust log.
        AdSystem adSystem = AdHost.startApp("{\"ss\": {\"Video\": \"AdMob\", \"adkeys\": {\"AdMob\": {\"rewarded\": \"ca-app-pub-000/111\"}},"
                + " \"eventkeys\": {\"Adjust\": {\"AdReward\": \"rw12ab\", \"LevelUp\": \"lv34cd\"}},"
                + " \"Feature\": \"AdMob\", \"Offerwall\": \"AdMob\"}}");
        // Consent comes before the modules are created, so AdMob can load the video.
        AdHost.consent();
        EngineCalls.clear();
        Communicator communicator = AdHost.communicator();
        AdHost.params.put(Parameters.EKey.ADMOB_FLAGS, Parameters.EModule.VIDEO | Parameters.EModule.INTERSTITIALS | Parameters.EModule.OFFERWALLS);
        AdHost.params.put(Parameters.EKey.ADJUST_FLAGS, Parameters.EModule.EVENTS);
        AdHost.params.put(Parameters.EKey.ADJUST_APP_TOKEN, "abcdef123456");
        AdHost.params.put(Parameters.EKey.ADJUST_USE_SANDBOX_ENVIRONMENT, 1);
        Events events = new Events(communicator, AdHost.params);
        Video video = new Video(communicator, new com.obvovel.adsystemnative.Video(5), AdHost.params);
        Interstitials interstitials = new Interstitials(communicator, null, AdHost.params);
        Offerwalls offerwalls = new Offerwalls(communicator, null, AdHost.params);
        communicator.Start();
        adSystem.SetPlayerId("player-1");
        AdHost.runCallbacksUntil(() -> EngineCalls.count("nativeOnCommunicatorResponseReceived") > 0);

        // the game's own event, by the key the server gave
        events.SendEvent("LevelUp");
        assertTrue(ShadowLog.getLogsForTag("AdSystem: Adjust").stream().anyMatch(l -> l.msg.contains("\"LevelUp\". Token: \"lv34cd\"")));
        awaitAdjustPackage("(event'lv34cd')");

        video.Load("rewarded");
        AdHost.runCallbacksUntil(() -> video.IsAvailable("rewarded"));
        video.Show("rewarded");
        // The revenue and reward packages are awaited only once the close callback has reached the
        // engine.
        AdHost.runCallbacksUntil(() -> EngineCalls.count("nativeOnVideoClose") > 0);
        // the Adjust SDK queues the ad revenue and the reward event for its server
        awaitAdjustPackage("(ad_revenue)");
        awaitAdjustPackage("(event'rw12ab')");

        // no provider in this version serves interstitials or offerwalls as modules
        assertFalse(interstitials.Show());
        assertFalse(offerwalls.Show());
    }
}
