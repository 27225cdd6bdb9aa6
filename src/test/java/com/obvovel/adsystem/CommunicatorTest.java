package com.obvovel.adsystem;

import static org.junit.Assert.*;

import engine.EngineCalls;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommunicatorTest
{
    /**
     * Polls for up to about ten seconds until the server holds at least count requests, then
     * returns the count-th, counting from 1.
     */
    private static JSONObject awaitRequest(int count) throws InterruptedException
    {
        for (int i = 0; i < 1000 && AdHost.server.Received().size() < count; i++) Thread.sleep(10);
        assertTrue("the server got " + AdHost.server.Received().size() + " requests", AdHost.server.Received().size() >= count);
        return AdHost.server.Received().get(count - 1);
    }

    /**
     * Succeeds as soon as any received request has the key with that exact value, whatever its
     * position.
     */
    private static void awaitRequestWith(String key, String value) throws Exception
    {
        for (int i = 0; i < 1000; i++) {
            for (JSONObject request : AdHost.server.Received()) if (value.equals(request.optString(key))) return;
            Thread.sleep(10);
        }
        fail("no request with " + key + "=" + value + " among " + AdHost.server.Received());
    }

    @Test
    public void sessionRefreshesModulesFromTheServer() throws Exception
    {
        // The answer asks for a refresh every second, turns on test mode and lists one other game
        // as tried on this device.
        AdHost.start("{\"ss\": {\"Refresh\": 1, \"TestMode\": 1, \"DeviceApps\": [\"com.obvovel.other\"]}, \"err\": {}}");
        EngineCalls.clear();
        Communicator communicator = AdHost.communicator();
        // The device id loads asynchronously; it is the Android id that AdHost sets.
        EngineCalls.await("engine: Communicator.nativeOnCommunicatorDeviceIdLoaded(1)");
        assertEquals("a1b2c3", communicator.GetDeviceID());

        // the engine's module, created and registered as the engine does
        com.obvovel.adsystemnative.Module module = new com.obvovel.adsystemnative.Module(7, communicator, "Native");
        module.PostInit();
        // and AdMob's rewarded videos, before any consent
        AdHost.params.put(Parameters.EKey.ADMOB_FLAGS, Parameters.EModule.VIDEO);
        // AdMob video, with no native listener, is registered before any consent, which shows up
        // below as AdMob's "not-initialized" status.
        new Video(communicator, null, AdHost.params);
        communicator.Start();

        JSONObject first = awaitRequest(1);
        assertEquals("ss", first.getString("cm"));
        assertEquals("a1b2c3", first.getString("did"));
        assertEquals("flyingfever", first.getString("app"));
        assertEquals(Version.GetVersion(), first.getString("clientVersion"));
        EngineCalls.await("engine: Module.nativeRefresh(7, 1, JSONObject)");
        EngineCalls.await("engine: Communicator.nativeOnCommunicatorResponseReceived(1)");
        assertTrue(communicator.IsTestMode());
        assertTrue(communicator.WasObvovelGameTriedOnDevice("com.obvovel.other"));
        assertFalse(communicator.WasObvovelGameTriedOnDevice("com.obvovel.flyingfever"));
        // The server time must be within three seconds of the local clock, in seconds.
        assertEquals(System.currentTimeMillis() / 1000.0, communicator.GetServerTime(), 3);

        // in test mode the next refresh (a second later, as the server said) reports SDK versions
        JSONObject second = awaitRequest(2);
        // No player id was set, so it is reported as "-".
        assertTrue(second.has("External SDK versions"));
        assertEquals("-", second.getString("Player ID"));
        assertEquals("not-initialized", second.getJSONObject("AdMob").getString("Status"));

        // the answer is kept and replayed to a module that comes later, registered while the
        // one-second refresh cycle runs: the cycle goes on
        assertTrue(AdHost.activity.getPreferences(0).getString("AdSystemResponse", "").contains("TestMode"));
        new com.obvovel.adsystemnative.Module(8, communicator, "Late").PostInit();
        // The expected text stops before the cached JSON, whose contents vary.
        EngineCalls.await("engine: Module.nativeRefreshFromCache(8, JSONObject");

        // The language change reaches the existing module 7 and goes to the server as "lang" in a
        // later request.
        communicator.SetLanguage("de");
        EngineCalls.await("engine: Module.nativeOnLanguageChanged(7, \"de\")");
        awaitRequestWith("lang", "de");

        // The report is the last request whose "cm" is "err"; its "msg" holds the text as Base64
        // of its UTF-8 bytes.
        communicator.ReportError("boom", true);
        JSONObject report = null;
        for (JSONObject request : AdHost.server.Received()) if (request.getString("cm").equals("err")) report = request;
        assertEquals("boom", new String(Base64.decode(report.getString("msg")), StandardCharsets.UTF_8));
        communicator.Release();

        // an answer signed with another key fails validation: the refresh fails
        EngineCalls.clear();
        Communicator.ICommunicator failures = new com.obvovel.adsystemnative.Communicator(2);
        // This replaces the key that AdHost put at this parameter, so the answers no longer
        // validate.
        AdHost.params.put(66049, "another-key");
        Communicator other = new Communicator(failures, AdHost.params);
        new com.obvovel.adsystemnative.Module(9, other, "Other").PostInit();
        other.Start();
        EngineCalls.await("engine: Module.nativeRefreshFailed(9, 1)");
        EngineCalls.await("engine: Communicator.nativeOnCommunicatorResponseReceiveFailed(2)");
    }
}
