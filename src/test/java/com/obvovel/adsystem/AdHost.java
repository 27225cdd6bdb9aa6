package com.obvovel.adsystem;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.provider.Settings;

import adserver.AdServer;

import com.seldera.gear.GearActivity;
import com.seldera.gear.GearHost;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the game's activity with the ad system as MainActivity creates it, the ad-system
 * server stand-in on this machine, and the engine's part (creating the Communicator and polling
 * ExecuteCallbacks).
 */
public final class AdHost
{
    public static final String KEY = "test-key";
    public static android.app.Activity activity;
    /** The app's activity, with startApp. */
    public static org.robolectric.android.controller.ActivityController<com.obvovel.flyingfever.MainActivity> app;
    public static AdSystem adSystem;
    public static AdServer server;
    public static Map<Integer, Object> params;
    /** The server's folder: the answers file and what a GET serves. */
    public static File files;

    /**
     * The user allows location and phone state; the device's Android id is "a1b2c3". In the
     * answers, {files} stands for the address where the server serves its folder's files.
     */
    public static AdSystem start(String answers) throws Exception
    {
        activity = GearHost.start(GearActivity.class).get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        serve(answers);
        adSystem = AdSystem.CreateAdSystemInstance(activity, null, AdSystem.EMarket.GOOGLE, AdSystem.EXECUTE_CALLBACK_ALL, false);
        return adSystem;
    }

    private static void serve(String answers) throws Exception
    {
        files = Files.createTempDirectory("adserver").toFile();
        File file = new File(files, "answers.json");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        answers = answers.replace("{files}", "http://127.0.0.1:" + port + "/files");
        Files.write(file.toPath(), answers.getBytes(StandardCharsets.UTF_8));
        server = new AdServer(file.getPath(), KEY, port);
        System.setProperty(Connection.SERVER_URL_PROPERTY, server.Url());
    }

    /** The same, with the app itself (MainActivity) creating the ad system. */
    public static AdSystem startApp(String answers) throws Exception
    {
        app = com.obvovel.flyingfever.AppHost.start();
        activity = com.obvovel.flyingfever.MainActivity.getInstance();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        serve(answers);
        adSystem = AdSystem.GetInstance();
        return adSystem;
    }

    /** The user consents to ads in the consent form. */
    public static void consent()
    {
        adSystem.GetPrivacy().Initialize();
        adSystem.GetPrivacy().RequestGDPRConsentPopup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the Communicator as the engine does, with its native listener. */
    public static Communicator communicator()
    {
        params = new HashMap<>();
        params.put(66048, "flyingfever");
        params.put(66049, KEY);
        params.put(66050, "en");
        return new Communicator(new com.obvovel.adsystemnative.Communicator(1), params);
    }

    /** The engine's loop: runs queued callbacks until the condition holds (ten seconds at most). */
    public static void runCallbacksUntil(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 1000; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            adSystem.ExecuteCallbacks();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
