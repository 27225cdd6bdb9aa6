// Stand-in for Google Play Games services (not served by the registries). A player is signed in
// on this device only when a run or test says so, with the system property
// "playgames.player" = "PLAYER_ID:Display name"; otherwise every call finds no player.
// Achievement unlocks and steps are recorded in the app's "play_games" preferences.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class PlayersClient {
    PlayersClient() {}

    public Task<Player> getCurrentPlayer() {
        Player player = Player.signedIn();
        return player != null ? Tasks.forResult(player) : Tasks.forException(new IllegalStateException("No player is signed in"));
    }
}
