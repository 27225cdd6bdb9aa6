/*
 * Tests achievements through Play Games, with the player set by the "playgames.player" property
 * and results read from the "play_games" preferences under "unlocked." and "steps." keys.
 * MainActivity maps achievement names to Play Games ids and records nothing for an unknown name. A
 * fresh GooglePlay queues achievements until its sign-in check answers on the UI thread, and only
 * then sends them.
 */
package com.obvovel.flyingfever;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.obvovel.chefscore.GooglePlay;
import com.seldera.gear.GearHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AchievementsTest
{
    @Test
    public void achievementsWaitForSignInAndMapToPlayGamesIds() throws Exception
    {
        // Must be set before start; getPlayerID later returns "p-1".
        System.setProperty("playgames.player", "p-1:Ace");
        MainActivity activity = AppHost.start().get();
        SharedPreferences record = activity.getSharedPreferences("play_games", 0);

        activity.submitAchievement("achievement_first_flight");
        activity.submitAchievementIncremental("achievement_frequent_flyer", 3);
        activity.submitAchievement("achievement_unknown");
        assertTrue(record.getBoolean("unlocked.CgkI0000000001EAIQAQ", false));
        assertEquals(3, record.getInt("steps.CgkI0000000001EAIQAg", 0));
        // Only two entries exist, so the unknown name recorded nothing.
        assertEquals(2, record.getAll().size());
        activity.showAchievements();
        GearHost.idleUi();
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // submitted before the sign-in check answers: queued, then sent
        record.edit().clear().commit();
        GooglePlay play = new GooglePlay(activity);
        play.onCreate(null);
        play.submitAchievementIncremental("achievement_frequent_flyer", 7);
        play.submitAchievement("achievement_first_flight");
        // Nothing is recorded until the UI idles and the sign-in check answers.
        assertTrue(record.getAll().isEmpty());
        GearHost.idleUi();
        assertEquals(7, record.getInt("steps.CgkI0000000001EAIQAg", 0));
        assertTrue(record.getBoolean("unlocked.CgkI0000000001EAIQAQ", false));
        // an incremental achievement queued at 0 steps is set to 0 steps, not unlocked
        record.edit().clear().commit();
        GooglePlay queued = new GooglePlay(activity);
        queued.onCreate(null);
        // Queuing 0 steps records a steps entry and no unlock.
        queued.submitAchievementIncremental("achievement_frequent_flyer", 0);
        GearHost.idleUi();
        assertTrue(record.contains("steps.CgkI0000000001EAIQAg"));
        assertFalse(record.contains("unlocked.CgkI0000000001EAIQAg"));
        // This first result is ignored; after the UI idles, the id is "p-1".
        play.getPlayerID();
        GearHost.idleUi();
        assertEquals("p-1", play.getPlayerID());
    }
}
