// Stand-in for Google Play Games services (not served by the registries). A player is signed in
// on this device only when a run or test says so, with the system property
// "playgames.player" = "PLAYER_ID:Display name"; otherwise every call finds no player.
// Achievement unlocks and steps are recorded in the app's "play_games" preferences.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class AchievementsClient {
    private final SharedPreferences record;

    AchievementsClient(Activity activity) {
        record = activity.getApplicationContext().getSharedPreferences("play_games", Context.MODE_PRIVATE);
    }

    public Task<Intent> getAchievementsIntent() {
        return Player.signedIn() != null
                ? Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"))
                : Tasks.forException(new IllegalStateException("No player is signed in"));
    }

    public void setSteps(String id, int steps) {
        if (Player.signedIn() != null) record.edit().putInt("steps." + id, steps).apply();
    }

    public void unlock(String id) {
        if (Player.signedIn() != null) record.edit().putBoolean("unlocked." + id, true).apply();
    }
}
