// Stand-in for Google Play Games services (not served by the registries). A player is signed in
// on this device only when a run or test says so, with the system property
// "playgames.player" = "PLAYER_ID:Display name"; otherwise every call finds no player.
// Achievement unlocks and steps are recorded in the app's "play_games" preferences.
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
    private PlayGames() {}

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient(activity);
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }
}
