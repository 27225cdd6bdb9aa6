/*
 * Wraps Google Sign-In for MainActivity and tracks whether a Play services error is being
 * resolved. The constructor loads two flags from the activity's preferences. onCreate builds the
 * sign-in client and restores the error flag from saved state, and onSaveInstanceState writes it
 * back. signInToGoogle needs onCreate to have run first, because it uses the client created there.
 * ErrorDialogFragment turns an error code from its arguments into the Play services error dialog
 * and clears the flag when dismissed.
 */
package com.obvovel.flyingfever;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GoogleApiAvailability;

public class GoogleApi
{
    private static final String TAG = "Google Api";
    /**
     * Given to the error dialog, so its result returns to the activity under this request code.
     */
    private static final int REQUEST_RESOLVE_ERROR = 21001;

    private static final String DIALOG_ERROR = "dialog_error";
    private static final String STATE_RESOLVING_ERROR = "resolving_error";

    /**
     * Determines if the client is in a resolving error state
     */
    private boolean resolvingError = false;

    private boolean isAutoConnectEnabled = true;

    private GoogleSignInClient signInClient;
    private boolean isConnected = false;

    private final MainActivity activity;

    public GoogleApi(final MainActivity mainActivity)
    {
        this.activity = mainActivity;

        // Both flags come from the activity's own private preferences; when a key is absent,
        // auto-connect defaults to on and connected to off.
        SharedPreferences preferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
        isAutoConnectEnabled = preferences.getBoolean("isAutoConnectEnabled", true);
        isConnected = preferences.getBoolean("isConnected", false);
    }

    public void onCreate(Bundle savedInstanceState)
    {
        signInClient = GoogleSignIn.getClient( activity, GoogleSignInOptions.DEFAULT_SIGN_IN );

        // A null bundle means a fresh start, so the flag is false; after recreation it takes the
        // value stored by onSaveInstanceState.
        resolvingError = (savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false));
    }

    public void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean(STATE_RESOLVING_ERROR, resolvingError);
    }

    public void onStart()
    {
    }

    public void onResume()
    {
    }

    public void onPause()
    {
    }

    public void onStop()
    {
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent)
    {
    }

    public void onDestroy()
    {
    }

    private void showErrorDialog(int errorCode)
    {
        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        // The key must match the one read in onCreateDialog, or getInt returns 0.
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
    }

    /* Called from ErrorDialogFragment when the dialog is dismissed. */
    public void onDialogDismissed()
    {
        resolvingError = false;
    }

    /* A fragment to display an error dialog */
    public class ErrorDialogFragment extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            return GoogleApiAvailability.getInstance().getErrorDialog(
                    getActivity(), errorCode, REQUEST_RESOLVE_ERROR
            );
        }

        @Override
        public void onDismiss(DialogInterface dialog)
        {
            // Calls the outer GoogleApi instance, which resets resolvingError to false.
            onDialogDismissed();
        }
    }

    public void signInToGoogle()
    {
        // The sign-in result comes back through the activity's onActivityResult under
        // MainActivity.GOOGLE_SIGN_IN_RESPONSE.
        Intent intent = signInClient.getSignInIntent();
        // The request code must differ from the other codes in use (21001, 123456), or results
        // get routed to the wrong handler.
        activity.startActivityForResult( intent, MainActivity.GOOGLE_SIGN_IN_RESPONSE );
    }
}
