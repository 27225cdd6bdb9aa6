/*
 * Robolectric test of the GameLoop thread and its ties to GearActivity: work queued before the
 * loop exists, resize and step calls, loss of the surface, pause and resume, touch, Back and exit.
 * awaitTick queues a latch countdown with RunOnNextTick and waits up to five seconds, so returning
 * means the loop has run at least one more tick.
 */
package com.seldera.gear;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import engine.EngineCalls;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameLoopTest
{
    private static void awaitTick() throws InterruptedException
    {
        CountDownLatch tick = new CountDownLatch(1);
        GameLoop.RunOnNextTick(tick::countDown);
        assertTrue(tick.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void loopRunsQueuedWorkFollowsLifecycleAndForwardsInput() throws Exception
    {
        List<String> ran = new CopyOnWriteArrayList<>();
        // Work queued before any activity starts is kept and run in order on the thread named
        // GameLoop.
        GameLoop.RunOnNextTick(() -> ran.add("before the loop on " + Thread.currentThread().getName()));
        GameLoop.RunOnNextTick(() -> ran.add("second"));
        EngineCalls.clear();

        ActivityController<GearActivity> controller = GearHost.start(GearActivity.class);
        GearActivity activity = controller.get();
        assertNotNull(GameLoop.s_theLoop);
        awaitTick();
        assertEquals(List.of("before the loop on GameLoop", "second"), ran);
        // GearHost.start creates a 320 by 480 surface; stepping with true means a surface is
        // present.
        EngineCalls.await("engine: GameLoop.nativeResize(320, 480)");
        EngineCalls.await("engine: GameLoop.nativeStep(true)");

        // the surface going away stops rendering, the loop goes on
        GearActivity.getView().surfaceDestroyed(GearActivity.getView().getHolder());
        EngineCalls.clear();
        EngineCalls.await("engine: GameLoop.nativeStep(false)");

        controller.pause();
        // Paused, the loop still runs queued work but steps no more: one tick lets any step in
        // progress finish before the clear, and the next tick must add none.
        assertTrue(GameLoop.s_theLoop.m_abPaused.get());
        awaitTick();
        EngineCalls.clear();
        awaitTick();
        assertEquals(0, EngineCalls.count("nativeStep"));
        controller.resume();
        assertFalse(GameLoop.s_theLoop.m_abPaused.get());

        long now = SystemClock.uptimeMillis();
        GearActivity.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 12, 34, 0));
        GearActivity.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 12, 34, 0));
        // The up event sends an empty array, while an earlier call carried a two-element array.
        String calls = EngineCalls.await("engine: GameLoop.nativeUpdateTouchData(float[0])");
        assertTrue(calls, calls.contains("engine: GameLoop.nativeUpdateTouchData(float[2])"));

        // Back the engine does not take pauses the game and moves the task back; repeats are dropped
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), now, 1));
        EngineCalls.await("engine: GameLoop.nativeShouldPause()");
        awaitTick();
        assertEquals(1, EngineCalls.count("nativeProcessBack"));

        // The loop is kept in a local first because Exit clears s_theLoop; the thread must end
        // within five seconds and the activity instance is cleared too.
        GameLoop loop = GameLoop.s_theLoop;
        GameLoop.Exit();
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertNull(GameLoop.s_theLoop);
        assertNull(GearActivity.getInstance());
    }
}
