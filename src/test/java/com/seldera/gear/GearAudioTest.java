/*
 * Tests GearAudio's background music against Robolectric's MediaPlayer shadow, using a temporary
 * file registered with a 60000 ms duration and no preparation delay. It checks looping playback,
 * position in seconds following the looper clock, volume clamping, release of the player after the
 * pause fade, resuming at the same position and stopping. player reads the private m_mediaPlayer
 * by reflection and is null once that player is released.
 */
package com.seldera.gear;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import engine.EngineCalls;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GearAudioTest
{
    private static MediaPlayer player(GearAudio audio) throws Exception
    {
        Field field = GearAudio.class.getDeclaredField("m_mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(audio);
    }

    @Test
    public void musicPlaysPausesResumesAndStops() throws Exception
    {
        GearHost.start(GearActivity.class);
        File track = File.createTempFile("music", ".ogg");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));

        GearAudio.init();
        EngineCalls.await("engine: GearAudio.nativeSetupJNI()");
        GearAudio audio = GearAudio.s_GearAudio;
        assertFalse("no such asset", audio.playBg("missing.ogg", false));

        assertTrue(audio.playBg(track.getPath(), true));
        assertTrue(audio.isPlayingBg());
        assertTrue(player(audio).isLooping());
        // Advancing the looper by 2500 ms puts the position at 2.5, so it is reported in seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(2.5f, audio.getPositionBg(), 0.05f);

        // A volume above the range is clamped to 1.
        audio.setVolumeBg(3);
        assertEquals(1f, shadowOf(player(audio)).getLeftVolume(), 0f);

        audio.pauseBg();
        assertTrue(audio.isPausedBg());
        assertEquals(2.5f, audio.getPositionBg(), 0.05f);
        // The fade runs on real time: within 300 ms of sleep the player has been released.
        Thread.sleep(300);
        assertNull("released after the fade", player(audio));

        audio.setVolumeBg(0.5f);
        // Resuming builds playback again at the position held at the pause.
        audio.resumeBg();
        GearHost.idleUi();
        assertFalse(audio.isPausedBg());
        assertTrue(audio.isPlayingBg());
        assertEquals(2.5f, audio.getPositionBg(), 0.05f);

        audio.stopBg();
        Thread.sleep(300);
        assertFalse(audio.isPlayingBg());
        // After stopBg, resume starts nothing.
        audio.resumeBg();
        assertFalse("a stopped track does not come back", audio.isPlayingBg());
    }
}
