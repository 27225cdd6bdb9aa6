/*
 * Tests the Video module with the AdMob and Oblatec providers, which the server's "Video" entry
 * names and whose placement keys are given in "adkeys"; the parameters enable both for the VIDEO
 * module. The test loads, shows and rewards an AdMob rewarded ad, sends the app to the background
 * and back, then changes the player id, which forces a fresh load, and finally shows the Oblatec
 * "rewardedicon" placement. Every engine call carries peer id 5 and the placement name.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.*;

import engine.EngineCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rewarded video through the AdMob and Oblatec providers, as the engine drives the Video module. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest
{
    @Test
    public void rewardedVideosLoadShowAndReward() throws Exception
    {
        AdSystem adSystem = AdHost.startApp("{\"ss\": {\"Video\": \"AdMob|Oblatec\", \"adkeys\": {"
                + "\"AdMob\": {\"rewarded_p1\": \"ca-app-pub-000/111\"}, \"Oblatec\": {\"rewardedicon\": \"placement-7\"}}}}");
        // Gives ad consent before any load.
        AdHost.consent();
        EngineCalls.clear();
        Communicator communicator = AdHost.communicator();
        AdHost.params.put(Parameters.EKey.ADMOB_FLAGS, Parameters.EModule.VIDEO);
        AdHost.params.put(Parameters.EKey.OBLATEC_FLAGS, Parameters.EModule.VIDEO);
        AdHost.params.put(Parameters.EKey.OBLATEC_APP_KEY, "oblatec-key");
        Video video = new Video(communicator, new com.obvovel.adsystemnative.Video(5), AdHost.params);
        communicator.Start();
        adSystem.SetPlayerId("player-1");

        // Waits until the communicator's answer has reached the engine, so the provider settings
        // are known before availability is checked.
        AdHost.runCallbacksUntil(() -> EngineCalls.count("nativeOnCommunicatorResponseReceived") > 0);
        assertFalse(video.IsAvailable("rewarded"));
        video.Load("rewarded");
        AdHost.runCallbacksUntil(() -> video.IsAvailable("rewarded"));
        // The prefix has no closing parenthesis, so any further arguments still match.
        EngineCalls.await("engine: Video.nativeOnVideoLoad(5, \"rewarded\"");
        // Expects the currency "Reward" and the amount 1, the same values that reach
        // nativeOnVideoReward.
        assertEquals("Reward", video.GetRewardCurrency("rewarded"));
        assertEquals(1f, video.GetRewardAmount("rewarded"), 0f);
        video.Show("rewarded");
        AdHost.runCallbacksUntil(() -> EngineCalls.count("nativeOnVideoClose(5, \"rewarded\"") > 0);
        String calls = EngineCalls.await("engine: Video.nativeOnVideoClose(5, \"rewarded\"");
        assertTrue(calls, calls.contains("engine: Video.nativeOnVideoOpen(5, \"rewarded\""));
        assertTrue(calls, calls.contains("engine: Video.nativeOnVideoReward(5, \"Reward\", 1, \"rewarded\""));

        // Home and back: the AdMob provider passes pause and resume on, and the game gets them
        AdHost.app.pause().stop().restart().start().resume();
        EngineCalls.await("engine: MainActivity.pauseGame()");
        EngineCalls.await("engine: MainActivity.resumeGame()");

        // a new player id: the loaded ad is requested again, to carry it
        video.Load("rewarded");
        AdHost.runCallbacksUntil(() -> EngineCalls.count("nativeOnVideoLoad(5, \"rewarded\"") == 2);
        // After the second load, the new player id makes the ad unavailable, and a third load
        // event follows.
        adSystem.SetPlayerId("player-2");
        assertFalse(video.IsAvailable("rewarded"));
        AdHost.runCallbacksUntil(() -> EngineCalls.count("nativeOnVideoLoad(5, \"rewarded\"") == 3);

        // the Oblatec icon: settings reach the ad, a listen rewards the player
        video.OblatecSetIconPosition(Video.EOblatecIconPosition.BOTTOM_LEFT, 5, 10, "rewardedicon");
        video.OblatecSetRewardedPopupType(Video.EOblatecRewardedPopupType.BANNER, "rewardedicon");
        AdHost.runCallbacksUntil(() -> video.IsAvailable("rewardedicon"));
        EngineCalls.clear();
        video.Show("rewardedicon");
        AdHost.runCallbacksUntil(() -> EngineCalls.count("nativeOnVideoClose(5, \"rewardedicon\"") > 0);
        // The Oblatec reward arrives with an empty currency, unlike the "Reward" currency of the
        // AdMob reward.
        assertEquals(1, EngineCalls.count("engine: Video.nativeOnVideoReward(5, \"\", 1, \"rewardedicon\""));
    }
}
