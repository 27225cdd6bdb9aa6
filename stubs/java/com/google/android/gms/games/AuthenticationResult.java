// Stand-in for Google Play Games services (not served by the registries). A player is signed in
// on this device only when a run or test says so, with the system property
// "playgames.player" = "PLAYER_ID:Display name"; otherwise every call finds no player.
// Achievement unlocks and steps are recorded in the app's "play_games" preferences.
package com.google.android.gms.games;

public final class AuthenticationResult {
    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
