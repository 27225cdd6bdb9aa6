/*
 * Wraps Play Games sign-in state, achievements and player id lookup for one activity. onCreate
 * initializes the SDK and checks authentication asynchronously; until that reports success,
 * achievement submissions are queued in pendingAchievements, and they are sent once it does. Game
 * achievement names are turned into Play ids through string resources of the same name, and names
 * without such a resource are skipped. getPlayerID starts an asynchronous fetch but returns the
 * value cached by an earlier fetch.
 */
package com.obvovel.chefscore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;

public class GooglePlay {
    /**
     * Queued submission: unlock true means unlock, otherwise setSteps with progress.
     */
    public static class Achievement {
        public String achievementID;
        public int progress;
        public boolean unlock;

        private Achievement() {}
    }
    private static final String TAG = "PlayGames";
    private final Activity activity;
    /**
     * Request code for the achievements screen; onActivityResult ignores all results.
     */
    private static final int RC_ACHIEVEMENT_UI = 9003;
    /**
     * Filled while not signed in and emptied by flushPendingAchievements; repeated submissions for
     * the same name are each queued.
     */
    private final ArrayList<Achievement> pendingAchievements = new ArrayList<>();
    /**
     * Set only by the authentication check in onCreate, so it stays false until that completes.
     */
    private boolean isSignedIn = false;
    private String playerId = "";

    public GooglePlay(Activity activity) {
        this.activity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        // Initialize the PlayGamesSdk
        PlayGamesSdk.initialize(activity);

        // Check whether the player is already authenticated
        PlayGames.getGamesSignInClient(activity).isAuthenticated()
                .addOnCompleteListener(isAuthenticatedTask -> {
                    // A failed task counts as not authenticated, and getResult is only read after
                    // the success check.
                    boolean isAuthenticated = isAuthenticatedTask.isSuccessful() &&
                            isAuthenticatedTask.getResult().isAuthenticated();
                    isSignedIn = isAuthenticated;
                    if (isAuthenticated) {
                        Log.v(TAG, "Authentication successful");
                        // submit achievements queued before sign-in
                        flushPendingAchievements();
                    } else {
                        Log.v(TAG, "Authentication failed");
                    }
                });
    }
    public void showAchievements() {
        PlayGames.getAchievementsClient(activity)
                .getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        activity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                    }
                });
    }
    public void submitAchievementIncremental(String achievementID, int progress) {
        if(isSignedIn) {
            String googlePlayID = mapToAchievementID(achievementID);
            // Names with no matching resource are dropped without queueing.
            if (googlePlayID.isEmpty()) return;
            Log.v(TAG, "PlayGames: setSteps " + achievementID + " " + googlePlayID + "progress: " + progress);
            // setSteps sets the step count to the given value rather than adding to it, so
            // progress is a total, not a delta.
            PlayGames.getAchievementsClient(activity).setSteps(googlePlayID, progress);
        }else
        {
            Achievement achievement = new Achievement();
            achievement.achievementID = achievementID;
            achievement.progress = progress;
            pendingAchievements.add(achievement);
        }
    }
    public void submitAchievement(String achievementID) {
        if(isSignedIn) {
            String googlePlayID = mapToAchievementID(achievementID);
            if(googlePlayID.isEmpty()) return;
            Log.v(TAG, "PlayGames: unlock " + achievementID + " " + googlePlayID);
            PlayGames.getAchievementsClient(activity).unlock(googlePlayID);
        }else
        {
            Achievement achievement = new Achievement();
            achievement.achievementID = achievementID;
            // Marked as an unlock, so the flush unlocks it rather than set steps.
            achievement.unlock = true;
            pendingAchievements.add(achievement);
        }
    }
    
    public String getPlayerID() {
        PlayGames.getPlayersClient(activity).getCurrentPlayer()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        playerId = task.getResult().getPlayerId();
                    } else {
                        Log.w(TAG, "Failed to fetch Player ID", task.getException());
                    }
                });
        // Returns before the listener runs, so this is the id from an earlier fetch; the first
        // call returns "".
        return playerId;
    }
    private String mapToAchievementID(String achievementID)
    {
        // Looks up a string resource named after the game's achievement name; 0 means no such
        // resource exists.
        int resId = activity.getResources().getIdentifier(achievementID, "string", activity.getPackageName());
        if (resId == 0)
            return "";
        return activity.getString(resId);
    }
    private void flushPendingAchievements() {
        if(!pendingAchievements.isEmpty()) {
            Log.v(TAG, "PlayGames: Flushing " +pendingAchievements.size() + " achievements");
            for (Achievement achievement : pendingAchievements) {
                // map to google id
                String googlePlayID = mapToAchievementID(achievement.achievementID);
                // Skipped entries are lost, since the whole list is cleared after the loop.
                if(googlePlayID.isEmpty()) continue;
                if(!achievement.unlock)
                {
                    PlayGames.getAchievementsClient(activity).setSteps(googlePlayID, achievement.progress);
                    Log.v(TAG, "PlayGames: setSteps " + achievement.achievementID +"progress: " + achievement.progress);
                }
                else
                {
                    PlayGames.getAchievementsClient(activity).unlock(googlePlayID);
                    Log.v(TAG, "PlayGames: unlock " + achievement.achievementID);
                }
            }
            pendingAchievements.clear();
        }
    }

    /**
     * Results of the achievements screen started with RC_ACHIEVEMENT_UI are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) { }

}
