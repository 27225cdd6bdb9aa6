/*
 * Runs the native engine on its own thread: each pass drains the queued work, then, unless paused,
 * applies a pending resize and steps the engine, then sleeps 16 ms. The constructor registers the
 * newest loop in s_theLoop; the static Pause, Resume and Exit act on that loop and do nothing
 * while none exists. Other threads hand over size and render state through volatile fields that
 * the loop thread picks up on its next pass. On-screen keyboard text is kept both in s_strTextOSK
 * and in OSKManager when one exists.
 */
package com.seldera.gear;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The thread the native engine runs on. Each tick it runs the work queued with RunOnNextTick, in
 * order, then lets the engine step (and render while the surface allows it). Work queued before
 * any loop exists waits for the first tick.
 */
public class GameLoop extends Thread
{
    /**
     * The engine library loads when the class is initialised, before any native method below can
     * be called.
     */
    static
    {
        System.loadLibrary("engine");
    }

    public static GameLoop s_theLoop = null;
    public static String s_strTextOSK = "";
    public static String s_strLastUnicode = "";

    /**
     * A concurrent queue lets any thread add work while the loop thread drains it.
     */
    private static final ConcurrentLinkedQueue<Runnable> s_nextTick = new ConcurrentLinkedQueue<>();
    private static final Handler s_uiHandler = new Handler(Looper.getMainLooper());

    /**
     * True only while nativeStep runs with rendering enabled, so other threads can tell when the
     * surface is in use.
     */
    public final AtomicBoolean m_InsideRender = new AtomicBoolean(false);
    public final AtomicBoolean m_abPaused = new AtomicBoolean(false);

    private final SurfaceHolder m_holder;
    /**
     * Volatile so that Exit, called from another thread, is seen at the loop's next check.
     */
    private volatile boolean m_bRunning = true;
    private volatile boolean m_bCanRender = false;
    private volatile boolean m_bSizeChanged = false;
    private volatile int m_width = 0;
    private volatile int m_height = 0;

    public GameLoop(SurfaceHolder holder)
    {
        super("GameLoop");
        m_holder = holder;
        s_theLoop = this;
    }

    @Override
    public void run()
    {
        // The surface is handed to the engine once, before the first pass.
        nativeStart(m_holder.getSurface());
        while (m_bRunning)
        {
            Runnable work;
            // Polling until empty also runs work that an earlier item queues during this same
            // drain.
            while ((work = s_nextTick.poll()) != null)
            {
                work.run();
            }

            // While paused, queued work still runs, but nothing is resized or stepped.
            if (!m_abPaused.get())
            {
                if (m_bSizeChanged)
                {
                    // The flag is cleared before the resize; when SetSize is called twice between
                    // passes, only the last size reaches the engine.
                    m_bSizeChanged = false;
                    nativeResize(m_width, m_height);
                }
                // The flag takes the render state for this step only and is reset right after.
                m_InsideRender.set(m_bCanRender);
                nativeStep(m_bCanRender);
                m_InsideRender.set(false);
            }
            // The sleep is fixed, so a pass takes 16 ms plus however long the work and the step
            // took.
            Sleep(16);
        }
        // The field is cleared only if it still points here, so a newer loop that has already
        // registered stays registered.
        if (s_theLoop == this)
        {
            s_theLoop = null;
        }
        // The activity is told once the loop has ended, after the last pass.
        GearActivity activity = GearActivity.getInstance();
        if (activity != null)
        {
            activity.onNativeExit();
        }
    }

    /**
     * The work runs on the loop thread in the order it was added; work added before any loop
     * exists waits in the static queue.
     */
    public static void RunOnNextTick(Runnable runnable)
    {
        s_nextTick.add(runnable);
    }

    public static void RunOnUIThread(Runnable runnable)
    {
        s_uiHandler.post(runnable);
    }

    public static void Sleep(int milliseconds)
    {
        try
        {
            Thread.sleep(milliseconds);
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is set again so that callers can still see it; the sleep simply
            // ends early.
            Thread.currentThread().interrupt();
        }
    }

    public static void Pause()
    {
        if (s_theLoop != null)
        {
            s_theLoop.m_abPaused.set(true);
        }
    }

    public static void Resume()
    {
        if (s_theLoop != null)
        {
            s_theLoop.m_abPaused.set(false);
        }
    }

    /** The device's lock screen is up. */
    public static boolean IsLocked()
    {
        GearActivity activity = GearActivity.getInstance();
        if (activity == null)
        {
            return false;
        }
        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguard != null && keyguard.isKeyguardLocked();
    }

    /** A game paused behind the lock screen goes back rather than running under it. */
    public static boolean ShouldForceMinimizeOnResume()
    {
        // True whenever a current loop exists and is paused.
        return s_theLoop != null && s_theLoop.m_abPaused.get();
    }

    /**
     * The loop stops only after finishing its current pass and sleep.
     */
    public static void Exit()
    {
        if (s_theLoop != null)
        {
            s_theLoop.m_bRunning = false;
        }
    }

    /**
     * The renderer and the vendor come from the same native call, chosen by the flag.
     */
    public static String getOpenGLRenderer()
    {
        return nativeGetGLString(false);
    }

    public static String getOpenGLVendor()
    {
        return nativeGetGLString(true);
    }

    /**
     * Stored only; the engine gets the new size on the next pass that isn't paused.
     */
    public void SetSize(int width, int height)
    {
        m_width = width;
        m_height = height;
        m_bSizeChanged = true;
    }

    public void CanRender(boolean bCanRender)
    {
        m_bCanRender = bCanRender;
    }

    public boolean IsOSKVisible()
    {
        return OSKManager.instance != null && OSKManager.instance.isVisible();
    }

    public void AppendOskChar(char c)
    {
        // The Java copy of the text grows even when no OSKManager exists.
        s_strTextOSK += c;
        if (OSKManager.instance != null)
        {
            OSKManager.instance.appendChar(c);
        }
    }

    public void RemoveLastOskChar()
    {
        // On empty text the string stays empty, but OSKManager is still asked to drop a character.
        if (!s_strTextOSK.isEmpty())
        {
            s_strTextOSK = s_strTextOSK.substring(0, s_strTextOSK.length() - 1);
        }
        if (OSKManager.instance != null)
        {
            OSKManager.instance.dropLastChar();
        }
    }

    private native void nativeStart(Surface surface);
    private native void nativeStep(boolean bRender);
    private native void nativeResize(int width, int height);
    private static native String nativeGetGLString(boolean bVendor);

    public native void nativeOSKTextChanged(byte[] text);
    public native void nativeOSKVisibilityChanged(boolean bVisible);
    public native boolean nativeProcessBack();
    public native void nativeShouldPause();
    public native void nativeUpdateTouchData(float[] touchData);
}
