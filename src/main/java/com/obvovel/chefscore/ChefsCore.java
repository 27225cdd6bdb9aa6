/*
 * Gives native game code device queries and UI helpers built on the current activity from
 * GearActivity.getInstance(). Queries return fallback values (false, 0, "0.0") when there is no
 * activity or the lookup throws. UI work is posted to the UI thread: a spinner dialog held in a
 * static field, a simple alert box, and a text input dialog whose outcome goes back through native
 * callbacks. After submit or cancel, the dismiss listener does not call back again; a dismissal
 * without a button click clears the pending callback. Dismissing either dialog reapplies the
 * immersive fullscreen flags through OnAlertBoxDissmiss.
 */
package com.obvovel.chefscore;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.InputType;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.seldera.gear.GearActivity;

import java.lang.reflect.Method;

public class ChefsCore
{
    /**
     * The one shared spinner; null means none is shown. Only enableProgressBar reads or writes it.
     */
    private static ProgressDialog progressDialog;
    public native void nativeSetupJNI();
    private native void nativeHandleTextInputDialogSubmit(final String value);
    private native void nativeClearTextInputDialogCallback();

    public boolean isSmallScreen() {
        final Context context = GearActivity.getInstance();
        if (context != null) {
            final Resources resources = context.getResources();
            if (resources != null) {
                // The mask keeps just the size bits of screenLayout, dropping the other layout
                // flags packed into it.
                final int screenSize = resources.getConfiguration().screenLayout
                        & Configuration.SCREENLAYOUT_SIZE_MASK;

                // Large, xlarge and undefined sizes count as not small.
                return screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL
                        || screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL;
            }
        }
        // No activity or resources counts as not small.
        return false;
    }

    public float getRefreshRate() {
        try {
            final Activity activity = GearActivity.getInstance();
            if (activity != null) {
                final Display display = activity.getWindowManager().getDefaultDisplay();
                if (display != null) {
                    return display.getRefreshRate();
                }
            }
        } catch (Exception e) {
        }
        // 0 is returned when the rate cannot be read.
        return 0.0f;
    }

    public String getBuildVersion() {
        try {
            final Context context = GearActivity.getInstance();
            if (context != null) {
                // versionName of this app's own package; the fallback "0.0" is used on any
                // failure.
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            }
        } catch (Exception e) {
        }
        return "0.0";
    }

    public int getBuildNumber() {
        try {
            final Context context = GearActivity.getInstance();
            if (context != null) {
                // versionCode of this app's own package; 0 when there is no activity or the lookup
                // throws.
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    public void requestApkUpdateCheck() {
        invokeActivityMethodIfPresent(GearActivity.getInstance(), "requestApkUpdateCheck");
    }

    public void requestApkUpdateCheckSilent() {
        invokeActivityMethodIfPresent(GearActivity.getInstance(), "requestApkUpdateCheckSilent");
    }

    /**
     * Reflection lets this call a public no-argument method by name on whatever activity subclass
     * is running. If there is none, lookup and invocation exceptions are swallowed and nothing
     * happens.
     */
    private void invokeActivityMethodIfPresent(final Activity activity, final String methodName) {
        if (activity == null) {
            return;
        }
        try {
            final Method method = activity.getClass().getMethod(methodName);
            method.invoke(activity);
        } catch (Exception e) {
        }
    }

    /**
     * Touches views, so it is meant for the UI thread, which enableSystemSpinner provides.
     * Enabling while a spinner exists, or disabling when none exists, does nothing.
     */
    public static void enableProgressBar(boolean enable) {
        try {
            if(enable && progressDialog == null)
            {
                // Title and message are null, and the content view is replaced with a large
                // progress bar on a transparent window background, so only the spinner shows.
                progressDialog = ProgressDialog.show(GearActivity.getInstance(), null, null);
                progressDialog.setContentView(new ProgressBar(GearActivity.getInstance(), null, android.R.attr.progressBarStyleLarge));
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
            else if (!enable && progressDialog != null)
            {
                progressDialog.dismiss();
                // Cleared so the next enable builds a new dialog.
                progressDialog = null;
            }
        } catch(Exception ignore) {}
    }

    public static void enableSystemSpinner(final boolean enable) {
        // Without an activity there is no UI thread to post to, so the request is dropped.
        if (GearActivity.getInstance() == null) return;
        GearActivity.getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                enableProgressBar(enable);
            }
        });
    }

    /**
     * isDestroyed and the immersive sticky flag need newer API levels than the base Android APIs.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void SetSystemUIVisibility() {
        final Activity activity = GearActivity.getInstance();
        // A finishing or destroyed activity is left alone.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        // Sticky immersive mode hides the status and navigation bars, and the layout flags lay
        // content out as if the bars were absent, so it does not shift when they reappear.
        final int uiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        if (activity.getWindow() != null && activity.getWindow().getDecorView() != null)
        {
            activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
        }
    }

    /**
     * Runs after every dialog this class shows is dismissed, to restore fullscreen.
     */
    public void OnAlertBoxDissmiss()
    {
        SetSystemUIVisibility();
    }

    public void showAlertBox(final String title, final String body, final String buttonText)
    {
        GearActivity.getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The positive button has no listener; tapping it just dismisses the dialog, which
                // triggers the dismiss listener.
                final Dialog dialog = new AlertDialog.Builder(GearActivity.getInstance())
                        .setTitle(title)
                        .setMessage(body)
                        .setPositiveButton(buttonText, null)
                        .create();

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        OnAlertBoxDissmiss();
                    }
                });

                dialog.show();
            }
        });
    }

    public void showTextInputDialog(final String popupText, final String valueText, final String hintText, final String cancelText, final String submitText)
    {
        // No activity: the pending native callback is cleared at once instead of showing anything.
        if (GearActivity.getInstance() == null) {
            nativeClearTextInputDialogCallback();
            return;
        }
        GearActivity.getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final Activity activity = GearActivity.getInstance();
                if (activity == null || activity.isFinishing()) {
                    nativeClearTextInputDialogCallback();
                    return;
                }

                final EditText inputField = new EditText(activity);
                inputField.setInputType(InputType.TYPE_CLASS_TEXT);
                inputField.setSingleLine(true);
                inputField.setSelectAllOnFocus(false);
                inputField.setText(valueText != null ? valueText : "");
                inputField.setHint(hintText != null ? hintText : "");
                // Puts the cursor after any prefilled text.
                inputField.setSelection(inputField.getText().length());

                // 24 dp converted to pixels and rounded; at density 2.0 that is 48.5, truncated to
                // 48.
                final int horizontalPadding = (int) (24 * activity.getResources().getDisplayMetrics().density + 0.5f);
                final FrameLayout container = new FrameLayout(activity);
                container.setPadding(horizontalPadding, 0, horizontalPadding, 0);
                container.addView(inputField, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                ));

                // Set once a button callback has reached native code, so dismissal does not clear it again
                final boolean[] callbackHandled = { false };

                final Dialog dialog = new AlertDialog.Builder(activity)
                        .setMessage(popupText)
                        .setView(container)
                        .setNegativeButton(cancelText, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Set before the native call so the dismiss listener, which runs
                                // after the button closes the dialog, does not clear a second
                                // time.
                                callbackHandled[0] = true;
                                nativeClearTextInputDialogCallback();
                            }
                        })
                        .setPositiveButton(submitText, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                callbackHandled[0] = true;
                                // Surrounding whitespace is trimmed; an empty field submits "".
                                final String submitted = inputField.getText() != null
                                        ? inputField.getText().toString().trim()
                                        : "";
                                nativeHandleTextInputDialogSubmit(submitted);
                            }
                        })
                        .create();

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // Dismissed without a button, for example by back or an outside touch: the
                        // pending callback is cleared here.
                        if (!callbackHandled[0]) {
                            nativeClearTextInputDialogCallback();
                        }
                        OnAlertBoxDissmiss();
                    }
                });

                dialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(DialogInterface dialogInterface)
                    {
                        // Focus plus a forced-visible soft input mode and an explicit show request
                        // bring up the keyboard once the dialog is on screen.
                        inputField.requestFocus();

                        final Window dialogWindow = ((AlertDialog) dialogInterface).getWindow();
                        if (dialogWindow != null) {
                            dialogWindow.setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                            );
                        }

                        final InputMethodManager inputManager =
                                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputManager != null) {
                            inputManager.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });

                dialog.show();
            }
        });
    }
}
