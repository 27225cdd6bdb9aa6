// Stand-in for Google Play Games services (not served by the registries). A player is signed in
// on this device only when a run or test says so, with the system property
// "playgames.player" = "PLAYER_ID:Display name"; otherwise every call finds no player.
// Achievement unlocks and steps are recorded in the app's "play_games" preferences.
// This is the older API, which takes the signed-in Google account.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {
    private Games() {}

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        return new PlayersClient();
    }
}
