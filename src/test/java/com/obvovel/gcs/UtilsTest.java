/*
 * Robolectric tests of the Utils calls the engine makes: downloads, file hashes, connectivity,
 * device and app details, delayed callbacks, the cache, URL opening and the integrity request.
 * Unlike NotificationsTest, startServices clears the recorded engine calls after OnCreate, so
 * counts see only what each test itself causes. Results that Utils hands to the UI thread reach
 * the engine only after the main looper runs them, which is why awaitOnUi idles the looper between
 * polls. A FileServer serves byte arrays by path and records each request as the path, the range
 * header and one more value.
 */
package com.obvovel.gcs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.seldera.gear.GearActivity;
import com.seldera.gear.GearHost;

import engine.EngineCalls;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** The engine's calls into com.obvovel.gcs.Utils, on the running game activity. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest
{
    private static GearActivity startServices()
    {
        GearActivity activity = GearHost.start(GearActivity.class).get();
        Utils.OnDestroy(); // the activity of an earlier test
        Utils.OnCreate(activity);
        EngineCalls.clear();
        return activity;
    }

    /**
     * Polls up to 500 times, 10 ms apart, idling the UI looper each round; EngineCalls.await then
     * makes the last check, failing if the call never came, and returns every call recorded since
     * the last clear.
     */
    private static String awaitOnUi(String call) throws InterruptedException
    {
        for (int i = 0; i < 500 && EngineCalls.count(call) == 0; i++)
        {
            GearHost.idleUi();
            Thread.sleep(10);
        }
        return EngineCalls.await(call);
    }

    /**
     * Repeatable content so downloaded files can be compared byte for byte; index 9 gives 279,
     * stored as 23 after the cast to byte.
     */
    private static byte[] bytes(int n)
    {
        byte[] data = new byte[n];
        for (int i = 0; i < n; i++) data[i] = (byte) (i * 31);
        return data;
    }

    @Test
    public void downloadsReportProgressResumeAndFail() throws Exception
    {
        startServices();
        FileServer server = new FileServer();
        server.files.put("/pack.bin", bytes(20000));

        // Arguments are the download id 11, the URL, a path under the root folder, "player-1", 0
        // and the request number 21, which comes back paired with the id in OnFinish and OnFail.
        Utils.DownloadFile(11, server.url("/pack.bin"), "dlc/pack.bin", "player-1", 0, 21);
        String calls = awaitOnUi("engine: Utils.OnFinish(11, 21)");
        assertTrue(calls, calls.contains("engine: Utils.OnRegisterProgress(11, 21, 20000, 20000)"));
        assertArrayEquals(bytes(20000), Files.readAllBytes(new File(Utils.GetPathToRootFolder() + "dlc/pack.bin").toPath()));
        // The first request carries no range header, and its last field is the "player-1"
        // argument.
        assertEquals("/pack.bin null player-1", server.requests.get(0));

        // a partial file resumes where it stopped
        File partial = new File(Utils.GetPathToRootFolder() + "dlc/again.bin.tmp");
        // A ".tmp" file beside the target marks a partial download: 12000 bytes present makes the
        // request ask for "bytes=12000-", and the finished file still holds all 20000 bytes.
        Files.write(partial.toPath(), java.util.Arrays.copyOf(bytes(20000), 12000));
        Utils.DownloadFile(11, server.url("/pack.bin"), "dlc/again.bin", "player-1", 0, 22);
        calls = awaitOnUi("engine: Utils.OnFinish(11, 22)");
        assertTrue(calls, calls.contains("engine: Utils.OnRegisterProgress(11, 22, 20000, 20000)"));
        assertEquals("/pack.bin bytes=12000- player-1", server.requests.get(1));
        assertArrayEquals(bytes(20000), Files.readAllBytes(new File(Utils.GetPathToRootFolder() + "dlc/again.bin").toPath()));

        // a server that ignores the range sends the whole file, which replaces the partial one
        Files.write(new File(Utils.GetPathToRootFolder() + "dlc/whole.bin.tmp").toPath(), java.util.Arrays.copyOf(bytes(20000), 12000));
        // The server now ignores the range, and the result must be exactly 20000 bytes rather than
        // 12000 plus 20000, so the partial bytes are dropped.
        server.ignoreRange = true;
        Utils.DownloadFile(11, server.url("/pack.bin"), "dlc/whole.bin", "player-1", 0, 26);
        awaitOnUi("engine: Utils.OnFinish(11, 26)");
        assertArrayEquals(bytes(20000), Files.readAllBytes(new File(Utils.GetPathToRootFolder() + "dlc/whole.bin").toPath()));

        Utils.DownloadFile(11, server.url("/missing.bin"), "dlc/missing.bin", "player-1", 0, 23);
        // A path the server lacks fails with code 5 for id 11 and request 23.
        awaitOnUi("engine: Utils.OnFail(11, 23, 5)");

        // cancelled mid-transfer: nothing is reported and no truncated file is left
        server.files.put("/big.bin", bytes(400000));
        // The held latch stops the server partway, after at least one progress report, so the
        // cancel lands mid-transfer.
        server.hold = new CountDownLatch(1);
        Utils.DownloadFile(11, server.url("/big.bin"), "dlc/big.bin", "player-1", 0, 24);
        EngineCalls.await("engine: Utils.OnRegisterProgress(11, 24, ");
        Utils.CancelDownloads();
        server.hold.countDown();
        // The download thread's log line ending in "; 24" shows it has given up, and idling the UI
        // afterwards flushes anything it posted before the counts are checked.
        GearHost.awaitLog("GCSUtils", message -> message.startsWith("DownloadFile f") && message.endsWith("; 24"));
        GearHost.idleUi();
        assertEquals(0, EngineCalls.count("OnFinish(11, 24)") + EngineCalls.count("OnFail(11, 24"));
        assertFalse(new File(Utils.GetPathToRootFolder() + "dlc/big.bin").exists());

        // a download started after the cancel runs again
        server.hold = null;
        Utils.DownloadFile(11, server.url("/pack.bin"), "dlc/later.bin", "player-1", 0, 25);
        awaitOnUi("engine: Utils.OnFinish(11, 25)");
    }

    @Test
    public void hashesAndFiles() throws Exception
    {
        startServices();
        String root = Utils.GetPathToRootFolder();
        // The root ends with a slash, so relative paths are simply appended to it.
        assertTrue(root.endsWith("/"));
        assertTrue(Utils.MakeDir(root + "saves/slot1"));
        Files.write(new File(root + "saves/slot1/game.sav").toPath(), "progress".getBytes(StandardCharsets.UTF_8));
        String md5 = "";
        // GetFileHash must match this lowercase hex MD5 of the file's bytes; a missing file gives
        // the empty string.
        for (byte b : MessageDigest.getInstance("MD5").digest("progress".getBytes(StandardCharsets.UTF_8))) md5 += String.format("%02x", b);
        assertEquals(md5, Utils.GetFileHash("saves/slot1/game.sav"));
        assertEquals("", Utils.GetFileHash("saves/none.sav"));
        // The async form returns a key, and the engine later gets that same key with the hash.
        int key = Utils.GetFileHashAsync("saves/slot1/game.sav");
        EngineCalls.await("engine: Utils.OnCalculatedHash(" + key + ", \"" + md5 + "\")");
        // GetDataHash is compared with a fixed hex digest of the three bytes "abc".
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.GetDataHash("abc".getBytes(StandardCharsets.UTF_8)));
        // Of 100 blocks, 50 are free and 40 available; the expected value of 40 blocks shows free
        // space is taken from available blocks.
        ShadowStatFs.registerStats(root, 100, 50, 40);
        assertEquals(40L * ShadowStatFs.BLOCK_SIZE, Utils.GetFreeSpaceOnDevice());
    }

    @Test
    public void connectivity() throws Exception
    {
        GearActivity activity = startServices();
        assertTrue(Utils.IsConnectedToInternet());
        FileServer server = new FileServer();
        server.files.put("/ping", new byte[] {1});
        // One answering URL out of two is enough for a true result, and a single failing URL gives
        // false.
        Utils.CheckInternetConnection(new String[] {server.url("/none"), server.url("/ping")}, 2);
        awaitOnUi("engine: Utils.OnInternetConnectionCheck(true)");
        Utils.CheckInternetConnection(new String[] {server.url("/none")}, 1);
        awaitOnUi("engine: Utils.OnInternetConnectionCheck(false)");

        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // An active Wi-Fi network gives type 2, and no active network gives 1 and counts as not
        // connected.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(2, Utils.GetNetworkType());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(1, Utils.GetNetworkType());
        assertFalse(Utils.IsConnectedToInternet());
        // A connectivity broadcast while no network is active reports a disconnect to the engine.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitOnUi("engine: Utils.OnInternetDisconnected()");
    }

    @Test
    public void deviceAndAppInfo() throws Exception
    {
        GearActivity activity = startServices();
        // The ANDROID_ID is set in secure settings so GetAndroidID has a known value; region and
        // language follow the test runtime's default locale.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("12.1.1", Utils.GetVersion());
        assertEquals(2211, Utils.GetBuild());
        assertEquals("com.obvovel.flyingfever", Utils.GetPackageName());
        assertEquals("a1b2c3", Utils.GetAndroidID());
        assertEquals("US", Utils.GetDeviceRegion());
        assertEquals("en", Utils.GetDeviceLanguage());
        assertEquals(android.os.Build.MODEL, Utils.GetDeviceModel());
        assertNotNull(Utils.GetCertificateHash());
        // The pause gives background lookups time to end before the two identifiers are read.
        Thread.sleep(200);
        // no Google Play services or attribution on this device
        assertEquals("", Utils.GetAdvertiserID());
        assertEquals("", Utils.GetAppSetID());
    }

    @Test
    public void delayedTicksCacheUrlsAndIntegrity() throws Exception
    {
        GearActivity activity = startServices();
        // The main looper is paused, so real sleeping does not move its clock; the callback runs
        // only once idleFor covers the 50 ms.
        Utils.PostRunnable(50);
        Thread.sleep(100);
        assertEquals("not before its time", 0, EngineCalls.count("OnRunnable"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        EngineCalls.await("engine: Utils.OnRunnable()");
        Utils.PostRunnable(200);
        // Removing before the 200 ms are up means advancing 400 ms runs nothing, and the count
        // stays at one.
        Utils.RemoveRunnable(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Thread.sleep(100);
        assertEquals("removed before it ran", 1, EngineCalls.count("OnRunnable"));

        boolean[] ran = {false};
        // The test runs on the main thread, so the block runs before RunOnMainThread returns.
        Utils.RunOnMainThread(() -> ran[0] = true);
        assertTrue(ran[0]);

        Utils.SaveCache("level", "7");
        assertEquals("7", Utils.LoadCache("level"));
        Utils.RemoveCache("level");
        assertEquals("", Utils.LoadCache("level"));

        // CanOpenUrl is false until the package manager has an activity for a VIEW intent on that
        // URI; OpenUrl then starts an activity with that URI as data.
        assertFalse(Utils.CanOpenUrl("https://example.com/news"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/news")), browser);
        assertTrue(Utils.CanOpenUrl("https://example.com/news"));
        Utils.OpenUrl("https://example.com/news");
        assertEquals(Uri.parse("https://example.com/news"), shadowOf(activity).getNextStartedActivity().getData());

        // without Google Play the integrity request never answers
        Utils.InitGooglePlayIntegrity("nonce");
        Thread.sleep(200);
        GearHost.idleUi();
        assertEquals(0, EngineCalls.count("OnGooglePlayIntegrityToken"));
    }
}
