// Stand-in for Google Play Games services (not served by the registries). A player is signed in
// on this device only when a run or test says so, with the system property
// "playgames.player" = "PLAYER_ID:Display name"; otherwise every call finds no player.
// Achievement unlocks and steps are recorded in the app's "play_games" preferences.
package com.google.android.gms.games;

import androidx.annotation.Nullable;

public final class Player {
    private final String playerId;
    private final String displayName;

    private Player(String playerId, String displayName) {
        this.playerId = playerId;
        this.displayName = displayName;
    }

    /** The player signed in on this device, or null. */
    @Nullable
    static Player signedIn() {
        String player = System.getProperty("playgames.player");
        if (player == null || player.isEmpty()) return null;
        int colon = player.indexOf(':');
        return colon < 0 ? new Player(player, player) : new Player(player.substring(0, colon), player.substring(colon + 1));
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
