/*
 * Signs the player into Google Play Games and reports the outcome to native code. onCreate must
 * run before signIn or signOut, because it builds the sign-in client. signIn starts a dialog whose
 * result the host must forward to onActivityResult. There, success creates a SignIn that loads the
 * current player and calls nativeOnPlayerConnected, while failure calls nativeSetError. The
 * successful player lookup and failed sign-ins reach native code through GameLoop.RunOnNextTick;
 * signOut calls it directly.
 */
package com.obvovel.flyingfever;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.seldera.gear.GameLoop;

public class GooglePlayGames {

    private GoogleSignInClient signInClient;

    private static final String LOG_TAG = "GooglePlayGames";

    private final MainActivity mainActivity;
    private SignIn currentSignIn;

    /**
     * Request code that marks this sign-in's result in onActivityResult; results with other codes
     * are ignored.
     */
    private static final int GOOGLE_PLAY_GAMES_RESPONSE = 123456;

    public GooglePlayGames(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Initialize the Google Play Games SDK
     */
    public void onCreate() {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                        .build();
        signInClient = GoogleSignIn.getClient(mainActivity, signInOptions);
    }

    public void onResume() {
        // Unused
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GOOGLE_PLAY_GAMES_RESPONSE) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null && result.isSuccess()) {
                currentSignIn = new SignIn(result.getSignInAccount());
            } else {
                // A null result yields an empty message, so native code still gets a
                // nativeSetError call.
                String message = result != null ?
                        "Status: " + result.getStatus().toString() + ", message: " + result.getStatus().getStatusMessage() :
                        "";
                GameLoop.RunOnNextTick(() -> nativeSetError(message));
                Log.e(LOG_TAG, "Sign in result isn't successful. " + message);
            }
        }
    }

    /**
     * Brings up the sign-in dialog; the result arrives in onActivityResult.
     */
    public void signIn() {
        Intent signInIntent = signInClient.getSignInIntent();
        mainActivity.startActivityForResult(signInIntent, GOOGLE_PLAY_GAMES_RESPONSE);
    }

    /**
     * Clears the local sign-in and notifies native code immediately, without waiting for the
     * client's sign-out to complete.
     */
    public void signOut() {
        signInClient.signOut();
        currentSignIn = null;
        nativeOnPlayerDisconnected();
    }

    public boolean isAuthenticated() {
        // Depends on the account the SDK last stored, not on currentSignIn.
        return GoogleSignIn.getLastSignedInAccount(mainActivity) != null;
    }

    private GoogleSignInClient buildGoogleSignInClient(MainActivity mainActivity) {
        return GoogleSignIn.getClient(mainActivity, GoogleSignInOptions.DEFAULT_SIGN_IN);
    }

    /**
     * The constructor starts an asynchronous player lookup; player is set and reported only on
     * success. A failure is logged only, and native code is not told.
     */
    public class SignIn {
        private Player player;
        public SignIn(GoogleSignInAccount signInAccount) {
            // Get current account info
            Games.getPlayersClient(mainActivity, signInAccount).getCurrentPlayer().
                    addOnCompleteListener(mainActivity, task -> {
                        if (task.isSuccessful()) {
                            player = task.getResult();
                            GameLoop.RunOnNextTick(() -> nativeOnPlayerConnected(
                                    player.getPlayerId(),
                                    player.getDisplayName()));
                        }
                        else {
                            Exception exception = task.getException();
                            String message = exception.getMessage();
                            Log.e(LOG_TAG, "Exception while trying to sign in: " + message);
                            exception.printStackTrace();
                        }
                    });
        }
    }

    public native void nativeOnPlayerConnected(String playerId, String displayName);
    public native void nativeOnPlayerDisconnected();
    public native void nativeSetError(String message);
}
