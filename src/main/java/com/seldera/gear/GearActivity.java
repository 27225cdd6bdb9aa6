/*
 * Hosts a full-screen game. On creation it registers this activity as a process-wide singleton,
 * measures the screen diagonal, reads the debuggable flag and checks the device's OpenGL ES
 * version. It then builds a RelativeLayout root holding a GearView and installs an on-screen
 * keyboard listener that forwards text and visibility to the native loop. Lifecycle callbacks and
 * activity results go to the Billing singleton when one exists, and resume and pause also go to
 * GameLoop. Key events go to the native loop once GameLoop.s_theLoop exists. The static accessors
 * return null or false until onCreate sets s_me, and again after onNativeExit clears it.
 */
package com.seldera.gear;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

public class GearActivity extends Activity {
    /**
     * Set in onCreate and cleared in onNativeExit; the static getters read through it, so callers
     * need no activity reference.
     */
    static GearActivity s_me = null;
    /**
     * Filled from the package's FLAG_DEBUGGABLE bit in onCreate, and left false if that lookup
     * throws.
     */
    static boolean s_debuggable;
    /**
     * Screen diagonal in inches; it stays 10 until onCreate computes the real value.
     */
    static float s_diagonal = 10;

    static public GearActivity getInstance() {
        return s_me;
    }

    GearView m_view = null;
    RelativeLayout m_root = null;
    /**
     * Starts true and is set to false only in onDestroy; isCreated reports it.
     */
    boolean m_created = true;
    boolean m_bPortrait = false;

    String m_strExitText = "Exit game?";
    String m_strExitButton = "Exit";
    String m_strContinueButton = "Continue";

    /**
     * The portrait flag takes effect in onCreate through SetPortrait, while the keyboard flag goes
     * straight to GearView as a static setting.
     */
    public GearActivity(boolean bPortrait, boolean needsKeyboard) {
        m_bPortrait = bPortrait;
        GearView.setNeedsOSK(needsKeyboard);
    }

    /**
     * Leaves m_bPortrait false, so onCreate requests landscape, and does not touch GearView's
     * keyboard setting.
     */
    public GearActivity() {}

    public static GearView getView() {
        if (s_me == null) return null;

        return s_me.m_view;
    }

    public static RelativeLayout getRoot() {
        if (s_me == null) return null;

        return s_me.m_root;
    }

    public static boolean isCreated() {
        if (s_me == null) return false;

        return s_me.m_created;
    }

    public void setExitTexts(String strExitText,
                             String strExitButton,
                             String strContinueButton) {
        m_strExitText = strExitText;
        m_strExitButton = strExitButton;
        m_strContinueButton = strContinueButton;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GameLoop.Sleep(1);

        // Published before the steps below because they reach this activity through getInstance().
        s_me = this;
        System.out.println("Activity create");

        // requestFeature has to run before setContentView at the end of this method, or the
        // framework throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        System.out.println("Density: " + metrics.densityDpi + "DPI");

        // Two diagonal estimates are made, one from the physical xdpi/ydpi and one from the
        // density bucket, and the smaller is kept; e.g. 1080x1920 pixels at 400 xdpi/ydpi and 420
        // densityDpi gives d1 ≈ 5.51 and d2 ≈ 5.24, so s_diagonal becomes 5.24.
        float xInches = metrics.widthPixels / metrics.xdpi;
        float yInches = metrics.heightPixels / metrics.ydpi;
        float d1 = (float) Math.sqrt(xInches * xInches + yInches * yInches);

        float xInchesByDensity = (float) metrics.widthPixels / (float) metrics.densityDpi;
        float yInchesByDensity = (float) metrics.heightPixels / (float) metrics.densityDpi;
        float d2 = (float) Math.sqrt(xInchesByDensity * xInchesByDensity + yInchesByDensity * yInchesByDensity);

        s_diagonal = (d1>d2) ? d2 : d1;

        // Applies the orientation chosen in the constructor before the view is built.
        SetPortrait(m_bPortrait);

        s_debuggable = false;

        {
            PackageManager pm = getInstance().getPackageManager();
            try {
                ApplicationInfo ai = pm.getApplicationInfo(getInstance().getPackageName(), 0);
                s_debuggable = (0 != ( ai.flags & ApplicationInfo.FLAG_DEBUGGABLE ));
                System.out.println(s_debuggable ? "debug" : "release");
            }
            catch (Exception e) {
                System.out.println("Failed to read debuggable: " + e);
            }
        }

        {
            final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
            System.out.println(String.format("OpenGL 0x%08X", configurationInfo.reqGlEsVersion));
            // reqGlEsVersion holds the major version in its upper 16 bits and the minor in its
            // lower bits, so 0x30000 means 3.0. Below that, a dialog with only an Exit button is
            // shown, and the return skips building the view, the keyboard hookup, setContentView
            // and billing.
            if (configurationInfo.reqGlEsVersion < 0x30000) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        (new AlertDialog.Builder(getInstance()))
                                .setTitle("Fatal error")
                                .setMessage("This device has no support for OpenGL ES 3.0")
                                .setNeutralButton("Exit", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Ends the activity with RESULT_CANCELED.
                                        getInstance().setResult(RESULT_CANCELED);
                                        getInstance().finish();
                                    }
                                }).show();
                    }
                });
                return;
            }
        }

        // The view and root are built only once; this is the only place m_view is assigned.
        if (m_view == null) {
            m_root = new RelativeLayout(this);
            m_view = new GearView(this);
            m_root.addView(m_view);
        }

        // A keyboard manager with this listener is created only while OSKManager.instance is null.
        if (OSKManager.instance == null) {
            new OSKManager(new OSKManager.Listener() {
                @Override
                public void onTextChanged(String strNewText) {
                    // Text changes are dropped while no native loop exists; otherwise they go to
                    // native code as UTF-8 bytes.
                    if(GameLoop.s_theLoop!=null) {
                        GameLoop.s_theLoop.nativeOSKTextChanged(strNewText.getBytes(StandardCharsets.UTF_8));
                    }
                }

                @Override
                public void onVisibilityChanged(final boolean bShow) {
                    // Visibility changes are deferred to the next GameLoop tick rather than passed
                    // on from the calling thread.
                    GameLoop.RunOnNextTick(() -> {
                        GameLoop.s_theLoop.nativeOSKVisibilityChanged(bShow);
                    });
                }
            });
        }

        setContentView(m_root);

        // Billing.Instance() may be null; every lifecycle forward in this class checks for that
        // first.
        Billing billing = Billing.Instance();
        if (billing != null) {
            billing.onCreate(savedInstanceState);
        }
    }

    public void onBindNatives() {
    }

    public void SetPortrait(boolean bPortrait) {
        // Holds the activity's lock so that the flag and the requested orientation change together
        // with respect to other code synchronized on this activity.
        synchronized (this) {
            m_bPortrait = bPortrait;
            setRequestedOrientation(bPortrait ?
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT :
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    public boolean IsPortrait() {
        return m_bPortrait;
    }

    @Override
    public void onResume() {
        System.out.println("onResume");

        super.onResume();

        // When GameLoop is locked and asks to force minimizing, the task is sent to the background
        // right after resuming.
        if (GameLoop.IsLocked()) {
            System.out.println("locked");
            if(GameLoop.ShouldForceMinimizeOnResume()) {
                getInstance().moveTaskToBack(true);
            }
        }

        Billing billing = Billing.Instance();
        if(billing!=null) {
            billing.onResume();
        }

        GameLoop.Resume();
    }

    @Override
    public void onPause() {
        System.out.println("* GearActivity onPause");

        super.onPause();

        Billing billing = Billing.Instance();
        if(billing!=null) {
            billing.onPause();
        }

        GameLoop.Pause();
    }

    @Override
    public void onDestroy() {
        System.out.println("> GearActivity onDestroy");

        // From here isCreated returns false.
        m_created = false;

        Billing billing = Billing.Instance();
        if(billing!=null) {
            billing.onDestroy();
        }
        super.onDestroy();

        // Ends the whole process after billing and the framework have handled the destruction.
        System.exit(0);

        System.out.println("< GearActivity onDestroy");
    }

    public void onNativeExit() {
        System.out.println("> GearActivity onNativeExit");
        // After this, getInstance, getView and getRoot return null and isCreated returns false.
        s_me = null;
        System.out.println("< GearActivity onNativeExit");
    }

    @Override
    public void onStop() {
        System.out.println("* GearActivity onStop");

        super.onStop();
    }

    @Override
    public void onRestart() {
        System.out.println("* GearActivity onRestart");

        super.onRestart();
    }

    public static boolean isDebuggable() {
        return s_debuggable;
    }

    public static float diagonalInInches() {
        return s_diagonal;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // reflection magic
        try {
            // Billing's Instance and onActivityResult are looked up by reflection on each call;
            // any lookup or invocation failure is caught and ignored, so the result is simply not
            // forwarded.
            Method methodInstance = Billing.class.getMethod("Instance");
            Method methodOnActivity = Billing.class.getMethod("onActivityResult", int.class, int.class, Intent.class);
            Object instance = methodInstance.invoke(null);
            if (instance!=null) {
                methodOnActivity.invoke(instance, requestCode, resultCode, data);
            }
        }
        catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | IllegalArgumentException ex)
        {

        }
    }

    @Override
    public boolean dispatchKeyEvent (KeyEvent ev) {
        // Until the native loop exists, Back is consumed so it cannot close the activity, and all
        // other keys get default handling.
        if(GameLoop.s_theLoop==null) {
            if(KeyEvent.KEYCODE_BACK == ev.getKeyCode()) {
                return true;
            }
            return super.dispatchKeyEvent(ev);
        }
        System.out.println(ev.getKeyCode());
        if(ev.getAction() == KeyEvent.ACTION_DOWN) {
            switch (ev.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    // Repeats of a held Back key are swallowed, so one press triggers at most one
                    // back action.
                    if(ev.getRepeatCount() > 0) return true;

                    GameLoop.RunOnNextTick(() -> {
                        // Native code gets the first chance on the next tick; if it does not
                        // handle Back, it is told to pause and the task moves to the background
                        // instead of finishing.
                        if(!GameLoop.s_theLoop.nativeProcessBack()) {
                            GameLoop.s_theLoop.nativeShouldPause();
                            moveTaskToBack(true);
                        }
                    });
                    return true;

                // Enter adds a newline only while the keyboard is visible, and it still reaches
                // default dispatch through the break.
                case KeyEvent.KEYCODE_ENTER:
                    if(GameLoop.s_theLoop.IsOSKVisible())
                        GameLoop.s_theLoop.AppendOskChar('\n');
                    break;

                // Delete removes the last keyboard character only while the keyboard is visible,
                // but it is consumed in every case.
                case KeyEvent.KEYCODE_DEL:
                    if(GameLoop.s_theLoop.IsOSKVisible())
                        GameLoop.s_theLoop.RemoveLastOskChar();
                    return true;
            }
        }

        return super.dispatchKeyEvent(ev);
    }

    public static native void setKillAppOnExit(boolean killAppOnExit);

    /**
     * Shows the message in a dialog on the UI thread; its single button only dismisses it.
     */
    public void processError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is skipped when no activity is registered and m_created is still
                // true.
                if(getInstance()==null && m_created) return;

                (new AlertDialog.Builder(getInstance()))
                        .setTitle("Fatal error")
                        .setMessage(message)
                        .setNeutralButton(":(", null).show();
            }
        });
    }
}
