/*
 * Tests the ad system's server-backed modules (offers, points, friends and the own-games wall)
 * against a local answer server, checking what each module passes to the engine and what it sends
 * back to the server. Each test starts a session through startSession and builds its modules on
 * the returned Communicator, each with an engine peer whose id (4, 5, 6 or 7) is the first
 * argument of every engine call recorded for it. Callbacks reach the engine only when AdHost runs
 * them, so each test pumps them with runCallbacksUntil before it awaits or counts EngineCalls
 * entries. Server requests are read back in arrival order from AdHost.server.Received().
 */
package com.obvovel.adsystem;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import adserver.AdServer;

import engine.EngineCalls;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The modules that the server's answers drive, created as the engine creates them, with their engine bridges. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerModulesTest
{
    /**
     * Loads the given server answers, then empties the record of engine calls, so that anything
     * logged while the host starts is not counted by the checks that follow.
     */
    private static Communicator startSession(String answers) throws Exception
    {
        AdHost.start(answers);
        EngineCalls.clear();
        return AdHost.communicator();
    }

    @Test
    public void offersReachTheEngineAndExpire() throws Exception
    {
        // The "ss" answer holds a current offer (uid 5, id 3, time 600) and the next one (id 4,
        // time 1200); the test expects these split into nativeOnOffersUpdate and
        // nativeOnOffersUpdateNext.
        Communicator communicator = startSession("{\"ss\": {\"OfferUID\": 5, \"OfferID\": 3, \"OfferTime\": 600,"
                + " \"OfferData\": \"half price\", \"NextOfferID\": 4, \"NextOfferTime\": 1200}}");
        Offers offers = new Offers(communicator, new com.obvovel.adsystemnative.Offers(4));
        // The module is built before Start, so it is in place when the first answer comes back.
        communicator.Start();
        AdHost.runCallbacksUntil(() -> EngineCalls.count("nativeOnOffersUpdateNext") > 0);
        // await returns the text of all recorded calls, which serves both as the assertion message
        // and as the text searched with contains.
        String calls = EngineCalls.await("engine: Offers.nativeOnOffersUpdateNext(4, 4, 1200)");
        assertTrue(calls, calls.contains("engine: Offers.nativeOnOffersUpdate(4, 5, 3, 600, \"half price\")"));

        // Refresh with an answer that has no offer: the first one makes the offer expire, and the
        // second one must not report that again.
        offers.Refresh(2, new JSONObject());
        AdHost.runCallbacksUntil(() -> EngineCalls.count("engine: Offers.nativeOnOffersExpired(4)") == 1);
        offers.Refresh(3, new JSONObject());
        // Runs pending callbacks once more, so a second expiry would be recorded before the count
        // is checked.
        AdHost.adSystem.ExecuteCallbacks();
        assertEquals("expires once", 1, EngineCalls.count("nativeOnOffersExpired"));
    }

    @Test
    public void pointsGoToTheEngineAndTheAnswerIsConsumed() throws Exception
    {
        // One reward of 5 "gold" of type 1, expected at the engine as nativeOnPointsReceived(5,
        // "gold", 5, 1).
        Communicator communicator = startSession("{\"ss\": {\"rewards\": [{\"name\": \"gold\", \"count\": 5, \"type\": 1}]}}");
        new Points(communicator, new com.obvovel.adsystemnative.Points(5));
        communicator.Start();
        AdHost.runCallbacksUntil(() -> EngineCalls.count("nativeOnPointsReceived") > 0);
        EngineCalls.await("engine: Points.nativeOnPointsReceived(5, \"gold\", 5, 1)");
        // the engine stand-in takes nothing, so nothing is reported consumed
        for (int i = 0; i < 500 && AdHost.server.Received().size() < 2; i++) Thread.sleep(10);
        // Request 0 is the refresh sent by Start; request 1 is the one that carries the consume
        // list.
        assertEquals(0, AdHost.server.Received().get(1).getJSONArray("consume").length());

        // a listener that takes the reward consumes it on the server
        new Points(communicator, (name, count, type) -> true).Refresh(1,
                new JSONObject().put("rewards", new JSONArray().put(new JSONObject().put("name", "gold").put("count", 5).put("type", 1))));
        // Because the lambda returns true, the reward counts as taken, and a third request names
        // "gold" in its consume list.
        AdHost.runCallbacksUntil(() -> AdHost.server.Received().size() >= 3);
        assertEquals("gold", AdHost.server.Received().get(2).getJSONArray("consume").getJSONObject(0).getString("name"));

        // the server fails the consume once (it has no answers then): the consume is sent again
        int port = java.net.URI.create(AdHost.server.Url()).getPort();
        // The replacement servers reuse the same port, so the communicator's address stays valid.
        AdHost.server.Stop();
        File none = new File(AdHost.files, "none.json");
        java.nio.file.Files.write(none.toPath(), "{}".getBytes());
        // The answer file holds only {}, so this server has no answers and the consume it receives
        // fails.
        AdServer failing = new AdServer(none.getPath(), AdHost.KEY, port);
        new Points(communicator, (name, count, type) -> true).Refresh(3,
                new JSONObject().put("rewards", new JSONArray().put(new JSONObject().put("name", "silver").put("count", 2).put("type", 1))));
        AdHost.runCallbacksUntil(() -> consumed(failing, "silver"));
        failing.Stop();
        // Back on the same port with the original answers file.
        AdServer back = new AdServer(new File(AdHost.files, "answers.json").getPath(), AdHost.KEY, port);
        // Allows up to 4500 × 10 ms, about 45 seconds, for the consume to be sent again, which is
        // far longer than the other waits here.
        for (int i = 0; i < 4500 && !consumed(back, "silver"); i++) Thread.sleep(10);
        assertTrue("sent again after the failure", consumed(back, "silver"));
    }

    /**
     * Matches any request that has a consume key and whose whole JSON text contains the name in
     * quotes, anywhere in the request and not only inside the consume list.
     */
    private static boolean consumed(AdServer server, String name)
    {
        for (JSONObject request : server.Received())
            if (request.has("consume") && request.toString().contains("\"" + name + "\"")) return true;
        return false;
    }

    @Test
    public void friendsInviteProgressAndChallengers() throws Exception
    {
        // Invite statuses are "ok" for fb-a and "nonsense" for fb-b; "fp" holds fb-a's progress in
        // Base64; "pl" lists two challengers, which the engine receives as String[2].
        Communicator communicator = startSession("{\"ss\": {},"
                + " \"invite\": {\"Status\": {\"fb-a\": \"ok\", \"fb-b\": \"nonsense\"}},"
                + " \"fp\": {\"fb-a\": \"" + Base64.encode("level 9".getBytes()) + "\"},"
                + " \"pl\": [\"fb-a\", \"fb-c\"]}");
        Friends friends = new Friends(communicator, new com.obvovel.adsystemnative.Friends(6));
        // Before SetId, InviteFriends returns 0 instead of a request id.
        assertEquals("not logged in", 0, friends.InviteFriends(0, new String[] {"fb-a"}, 3));
        friends.SetId(0, "fb-me");
        int invite = friends.InviteFriends(0, new String[] {"fb-a", "fb-b"}, 3);
        int progress = friends.RequestFriendsProgress(new String[] {"fb-a"});
        int challengers = friends.GetChallengers();
        // Waits for at least three nativeOnFriends calls: the invite response, the progress and
        // the challengers.
        AdHost.runCallbacksUntil(() -> EngineCalls.count("nativeOnFriends") >= 3);
        String calls = EngineCalls.await("engine: Friends.nativeOnFriendsChallengersReceived(6, " + challengers + ", String[2])");
        assertTrue(calls, calls.contains("engine: Friends.nativeOnFriendsInviteResponseReceived(6, " + invite + ", Map)"));
        assertTrue(calls, calls.contains("engine: Friends.nativeOnFriendsProgressReceived(6, " + progress + ", Map)"));
        // the three requests run side by side, in any order
        JSONObject inviteRequest = null;
        // Keeps the last request whose "cm" is "invite".
        for (JSONObject request : AdHost.server.Received()) if (request.getString("cm").equals("invite")) inviteRequest = request;
        assertNotNull(inviteRequest);
        // The int argument 3 is sent as the string "3".
        assertEquals("3", inviteRequest.getString("ptype"));

        // own progress goes up with the next refresh
        friends.SetProgress("level 2".getBytes());
        // This refresh carries the progress set just before, together with the id from SetId.
        communicator.Start();
        // Polls until the newest request has a progress key.
        for (int i = 0; i < 500 && !AdHost.server.Received().get(AdHost.server.Received().size() - 1).has("progress"); i++) Thread.sleep(10);
        JSONObject refresh = AdHost.server.Received().get(AdHost.server.Received().size() - 1);
        assertEquals("level 2", new String(Base64.decode(refresh.getString("progress"))));
        assertEquals("fb-me", refresh.getString("fbid"));
    }

    @Test
    public void ownGamesWallLoadsGamesWithTheirIcons() throws Exception
    {
        // The first game's icon is written to AdHost.files below; the second one's file never
        // exists, and the test expects only the first game to load.
        Communicator communicator = startSession("{\"ss\": {}, \"appsWall\": ["
                + "{\"AppID\": 42, \"h\": \"abc\", \"Name\": \"Other game\", \"Desc\": \"Fun\", \"Icon\": \"{files}/icon.png\", \"Link\": \"https://store.example/other\"},"
                + "{\"AppID\": 43, \"h\": \"def\", \"Name\": \"Lost\", \"Icon\": \"{files}/missing.png\", \"Link\": \"https://store.example/lost\"}]}");
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(new File(AdHost.files, "icon.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ObvovelOfferwall wall = new ObvovelOfferwall(communicator, new com.obvovel.adsystemnative.ObvovelOfferwall(7), AdHost.params);
        wall.RefreshAdsList();
        AdHost.runCallbacksUntil(() -> EngineCalls.count("nativeOnObvovelOfferwall") > 0);
        // The count 1 in the loaded call matches GetAdCount.
        EngineCalls.await("engine: ObvovelOfferwall.nativeOnObvovelOfferwallLoaded(7, 1)");
        assertEquals(1, wall.GetAdCount());
        ObvovelOfferwall.GameAd game = wall.GetAdByIndex(0);
        assertEquals("Other game", game.gameTitle);
        assertEquals("https://store.example/other", game.link.toString());
        assertTrue(new File(game.texturePath).isFile());
        // No Start is called in this test, so the wall's own request is the first one received.
        assertEquals("appsWall", AdHost.server.Received().get(0).getString("cm"));
    }
}
