package com.obvovel.flyingfever;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.seldera.gear.GearHost;

import engine.EngineCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Play Games sign-in (the older API) as the engine drives it; its answers reach the engine. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesSignInTest
{
    @Test
    public void signInReportsThePlayerOrTheError() throws Exception
    {
        System.setProperty("playgames.player", "p-7:Captain");
        MainActivity activity = AppHost.start().get();
        GooglePlayGames games = new GooglePlayGames(activity);
        games.onCreate();
        EngineCalls.clear();

        games.signIn();
        assertNotNull("the sign-in screen is asked for", shadowOf(activity).getNextStartedActivityForResult());

        // the user backs out: the error reaches the engine on its next tick
        games.onActivityResult(123456, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(CommonStatusCodes.CANCELED)));
        EngineCalls.await("engine: GooglePlayGames.nativeSetError(\"Status: ");

        // the user picks an account: the player reaches the engine
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account("ace@example.com", "com.google"));
        games.onActivityResult(123456, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS).putExtra("googleSignInAccount", account));
        GearHost.idleUi();
        EngineCalls.await("engine: GooglePlayGames.nativeOnPlayerConnected(\"p-7\", \"Captain\")");

        games.signOut();
        EngineCalls.await("engine: GooglePlayGames.nativeOnPlayerDisconnected()");
        assertFalse(games.isAuthenticated());
    }
}
