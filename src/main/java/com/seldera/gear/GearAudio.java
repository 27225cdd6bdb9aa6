/*
 * Plays one background music track through a single MediaPlayer, which is rebuilt for every play
 * and resume. playBg stores the file name and loop flag, and playBgFromPosition releases any old
 * player, loads the file from an absolute path or from the app's assets, and seeks. Pausing saves
 * the position, mutes, and releases the player about 100 ms later on another thread, while
 * resuming builds a new player at the saved position. m_mediaPlayerSync guards the player
 * reference between these threads, init creates the static instance and binds it to native code,
 * and exit stops playback and clears it.
 */
package com.seldera.gear;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class GearAudio implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener {
    /**
     * The constructor assigns this, so init replaces any earlier instance; exit sets it back to
     * null.
     */
    static public GearAudio s_GearAudio = null;
    private MediaPlayer m_mediaPlayer = null;
    private final Object m_mediaPlayerSync = new Object();
    /**
     * Clamped to 0..1 by setVolumeBg and applied to each new player after its seek.
     */
    private float m_bgVolume = 1.0f;
    /**
     * Milliseconds, saved on each start and on pause; resumeBg restarts from it and getPositionBg
     * reports it while paused.
     */
    private int m_bgPos = 0;
    /**
     * Null means nothing to resume or restart; a name starting with "/" is a file path and any
     * other name is an asset.
     */
    private String m_bgFn = null;
    private boolean m_bgLoop = false;
    private boolean m_bgPaused = false;

    public GearAudio() {
        s_GearAudio = this;
        reset();
    }

    static public void init() {
        s_GearAudio = new GearAudio();
        s_GearAudio.nativeSetupJNI();
    }

    static public void exit() {
        System.out.println("> GearAudio exit");

        if (s_GearAudio != null) {
            s_GearAudio.stopBg();
            s_GearAudio.reset();
        }
        s_GearAudio = null;

        System.out.println("< GearAudio exit");
    }

    /**
     * Unloads sound effects through the AudioManager of GearActivity's view context, so that view
     * must already exist.
     */
    public void reset() {
        Context ctx = GearActivity.getView().getContext();
        ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).unloadSoundEffects();
    }

    /**
     * The callers in this class hold m_mediaPlayerSync. The player is stopped, reset, released and
     * dropped, so the next play always builds a fresh one.
     */
    public void releasePlayer() {
        if(m_mediaPlayer != null) {
            m_mediaPlayer.stop();
            m_mediaPlayer.reset();
            m_mediaPlayer.release();
            m_mediaPlayer = null;
        }
    }

    public void immediateStopBg(MediaPlayer mp) {
        synchronized (m_mediaPlayerSync) {
            // Releases only if the given player is still the current one, so a late stop for an
            // old player never ends a player created by a later play.
            if (m_mediaPlayer == mp) {
                releasePlayer();
            }
        }
    }

    /**
     * Mutes at once and releases on a new thread after 100 ms, capturing the player at scheduling
     * time; e.g. pause then resume within 100 ms leaves the resumed player running, because
     * immediateStopBg sees a different player.
     */
    public void delayedStopBg() {
        synchronized (m_mediaPlayerSync) {
            class DelayedStop implements Runnable {
                MediaPlayer m_mp;
                public DelayedStop(MediaPlayer mp) {m_mp = mp;}

                @Override
                public void run() {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    immediateStopBg(m_mp);
                }
            }

            DelayedStop stop = new DelayedStop(m_mediaPlayer);

            if (m_mediaPlayer == null) return;

            m_mediaPlayer.setVolume(0,0);

            new Thread(stop).start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        System.out.printf("MediaPlayer onCompletion\n");
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        System.out.printf("MediaPlayer error what:%d extra:%d\n", what, extra);

        if(!isPausedBg() && null!=m_bgFn) {
            // re-init...
            resumeBg(); // playBgFromPosition will reset m_mediaPlayer in case it's in error state
        }

        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        System.out.printf("MediaPlayer info what:%d extra:%d\n", what, extra);
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        System.out.printf("MediaPlayer onPrepared\n");
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        System.out.printf("MediaPlayer onSeekComplete\n");
    }

    public boolean playBgFromPosition(int pos) {
        System.out.printf("playBg %d\n", pos);

        try {
            synchronized (m_mediaPlayerSync) {
                releasePlayer();

                m_mediaPlayer = new MediaPlayer();
                m_mediaPlayer.setOnCompletionListener(this);
                m_mediaPlayer.setOnErrorListener(this);
                m_mediaPlayer.setOnInfoListener(this);
                m_mediaPlayer.setOnPreparedListener(this);
                m_mediaPlayer.setOnSeekCompleteListener(this);

                // Absolute paths go straight to setDataSource; other names are opened from the APK
                // assets.
                if (m_bgFn.startsWith("/")) {
                    m_mediaPlayer.reset();
                    m_mediaPlayer.setDataSource(m_bgFn);

                } else {
                    // Start offset and length select this asset inside the packed APK file, and
                    // try-with-resources closes the descriptor once setDataSource has taken it.
                    try (AssetFileDescriptor afd = GearActivity.getInstance().getAssets().openFd(m_bgFn)) {
                        m_mediaPlayer.reset();
                        m_mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    }
                }

                m_mediaPlayer.setDisplay(null);
                // prepare blocks until loaded; any exception in this block lands in the catch,
                // which returns false and leaves m_bgPaused as it was.
                m_mediaPlayer.prepare();
                m_mediaPlayer.setLooping(m_bgLoop);

                // Starting at volume 0 and raising the volume only after seekTo keeps the output
                // muted until the seek has been issued.
                m_mediaPlayer.setVolume(0, 0);
                m_mediaPlayer.start();

                m_bgPos = pos;
                m_mediaPlayer.seekTo(pos);
                m_mediaPlayer.setVolume(m_bgVolume, m_bgVolume);
            }
        } catch (Exception e) {
            System.out.println("Failed to set bgsound " + m_bgFn + "\n" + e.toString() + " " + e.getMessage());
            return false;
        }

        m_bgPaused = false;

        return true;
    }

    public boolean playBg(String fn, boolean bAutoLoop) {
        System.out.println("playBg");

        m_bgFn = fn;
        m_bgLoop = bAutoLoop;

        return playBgFromPosition(0);
    }

    public float getPositionBg() {
        if (m_bgPaused) {
            // A paused position comes from the saved milliseconds, e.g. 12500 becomes 12.5
            // seconds; when neither paused nor playing, the result is 0.
            return ((float) m_bgPos) / 1000;
        }

        synchronized (m_mediaPlayerSync) {
            if (m_mediaPlayer != null && m_mediaPlayer.isPlaying()){
                return ((float) m_mediaPlayer.getCurrentPosition()) / 1000.0f;
            }
        }

        return 0;
    }

    public boolean isPlayingBg() {
        synchronized (m_mediaPlayerSync) {
            return m_mediaPlayer != null && m_mediaPlayer.isPlaying();
        }
    }

    public boolean isPausedBg() {
        return m_bgPaused;
    }

    /**
     * Without a player the new volume is not stored. Otherwise it is clamped, e.g. 1.4 becomes 1
     * and -0.2 becomes 0, and kept for the next play even while paused.
     */
    public void setVolumeBg(float v) {
        synchronized (m_mediaPlayerSync) {
            if (m_mediaPlayer == null) return;
        }

        if(v<0) v = 0;
        if(v>1) v = 1;

        m_bgVolume = v;
        if (m_bgPaused) return;

        // A delayed stop may have released the player since the check above.
        synchronized (m_mediaPlayerSync) {
            if (m_mediaPlayer != null) m_mediaPlayer.setVolume(v,v);
        }
    }

    public void pauseBg() {
        System.out.println("pauseBg");

        // The position is saved only while playing, but the paused flag is set in every case, so
        // resumeBg restarts at the last saved m_bgPos.
        if (isPlayingBg()) {
            synchronized (m_mediaPlayerSync) {
                // An earlier delayed stop may have released the player since isPlayingBg.
                if (m_mediaPlayer != null) {
                    m_bgPos = m_mediaPlayer.getCurrentPosition();
                    m_mediaPlayer.setVolume(0,0);
                }
            }

            delayedStopBg();
        }

        m_bgPaused = true;
    }

    public void resumeBg() {
        System.out.println("resumeBg");

        // The paused flag is cleared even when there is no track to resume.
        m_bgPaused = false;

        if (m_bgFn == null) {
            System.out.println("nothing to resume");
            return;
        }

        playBgFromPosition(m_bgPos);
    }

    public void stopBg() {
        delayedStopBg();
        // Clearing the name makes later resumeBg calls and onError restarts do nothing until
        // playBg is called again.
        m_bgFn = null;
    }

    private static float lerp(float a, float b, float t) {
        return a + t*(b-a);
    }

    /**
     * init calls this right after creating the instance.
     */
    public native void nativeSetupJNI();
}
