/*
 * Exercises the MainActivity services the engine calls, starting the activity through AppHost in
 * each test and checking effects through Robolectric shadows or the recorded engine calls. The
 * tests cover the preferences string cache, URL and web screens with the store's token injection,
 * and sharing, clipboard and review. They also cover device facts, memory trimming, splash
 * removal, deep links, Crashlytics calls and the permission explanation dialog. Where work lands
 * on the UI thread, GearHost.idleUi() runs before the assertion.
 */
package com.obvovel.flyingfever;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.seldera.gear.GearActivity;
import com.seldera.gear.GearHost;

import engine.EngineCalls;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** MainActivity's services that the engine calls. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest
{
    @Test
    public void stringCacheInPreferences() throws Exception
    {
        MainActivity activity = AppHost.start().get();
        assertFalse(activity.existInCache("level"));
        activity.setToCache("level", "3", true);
        assertTrue(activity.existInCache("level"));
        // With three keys and two values, key c reads back as an empty string. Together with the
        // earlier level it gives "1", "2", "", "3".
        activity.setToCache(new String[] {"a", "b", "c"}, new String[] {"1", "2"});
        assertArrayEquals(new String[] {"1", "2", "", "3"}, activity.getFromCache(new String[] {"a", "b", "c", "level"}));
        // An empty key array gives null, not an empty array.
        assertNull(activity.getFromCache(new String[0]));
        // Checked only by its effect: the ObvovelInterstitialsShouldLoad flag in the default
        // preferences becomes false.
        activity.applyAdsystemHack();
        assertFalse(androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("ObvovelInterstitialsShouldLoad", true));
    }

    @Test
    public void linksAndWebScreens() throws Exception
    {
        MainActivity activity = AppHost.start().get();
        // The invalid string must start nothing, since the next started activity is expected to be
        // the news URL; the viewer is installed so that URL resolves.
        activity.openUrl("not a url");
        AppHost.installViewerFor(activity, "https://example.com/news");
        activity.openUrl("https://example.com/news");
        GearHost.idleUi();
        assertEquals(Uri.parse("https://example.com/news"), shadowOf(activity).getNextStartedActivity().getData());

        // The URL travels in the started intent, and WebviewActivity built from that intent loads
        // it.
        activity.openWebView("https://example.com/help");
        Intent web = shadowOf(activity).getNextStartedActivity();
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, web).setup().get();
        WebView view = page.findViewById(R.id.webview);
        assertEquals("https://example.com/help", shadowOf(view).getLastLoadedUrl());

        // An empty token starts no activity.
        activity.openObvovelStore("https://shop.example.com/", "", "1.0");
        assertNull("no token, no store", shadowOf(activity).getNextStartedActivity());
        // The quote in the token checks escaping in the injected script, and gcs-2 is expected as
        // the suffix of the user agent.
        activity.openObvovelStore("https://shop.example.com/", "tok\"en", "gcs-2");
        Intent shop = shadowOf(activity).getNextStartedActivity();
        ObvovelStoreActivity store = Robolectric.buildActivity(ObvovelStoreActivity.class, shop).setup().get();
        WebView storeView = store.findViewById(R.id.webview);
        assertEquals("https://shop.example.com/", shadowOf(storeView).getLastLoadedUrl());
        assertTrue(storeView.getSettings().getUserAgentString().endsWith(" gcs-2"));
        // The token is injected only when the finished page shares the store's origin.
        // elsewhere.example.com gets nothing, while shop.example.com/cart gets the assignment with
        // the quote escaped.
        shadowOf(storeView).getWebViewClient().onPageFinished(storeView, "https://elsewhere.example.com/");
        assertNull("no token for another origin", shadowOf(storeView).getLastEvaluatedJavascript());
        shadowOf(storeView).getWebViewClient().onPageFinished(storeView, "https://shop.example.com/cart");
        assertEquals("window.NCID_WEBVIEW_ACCOUNT = \"tok\\\"en\";", shadowOf(storeView).getLastEvaluatedJavascript());
        // With history available, back is expected to step the WebView back once.
        shadowOf(storeView).setCanGoBack(true);
        store.onBackPressed();
        assertEquals("Back walks the page history", 1, shadowOf(storeView).getGoBackInvocations());
        // the shop is the same screen in another form
        ObvovelShopActivity shopScreen = Robolectric.buildActivity(ObvovelShopActivity.class, shop).setup().get();
        assertEquals("https://shop.example.com/", shadowOf((WebView) shopScreen.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("no plain-http parts in the secure page", WebSettings.MIXED_CONTENT_NEVER_ALLOW,
                ((WebView) shopScreen.findViewById(R.id.webview)).getSettings().getMixedContentMode());
        // page script closes the screen
        ((ObvovelStoreActivity.NCStoreInterface) shadowOf(storeView).getJavascriptInterface("NCStoreWebView")).close();
        assertTrue(store.isFinishing());
    }

    @Test
    public void shareCopyReviewAndDeviceInfo() throws Exception
    {
        MainActivity activity = AppHost.start().get();
        activity.openTextShareWindow("Fly with me!");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share text travels inside the chooser as its EXTRA_INTENT.
        assertEquals("Fly with me!", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        activity.copyToClipboard("code-42");
        GearHost.idleUi();
        assertEquals("code-42", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        activity.openReviewWindow(); // without Google Play the review request fails and nothing opens
        GearHost.idleUi();

        assertEquals("12.1.1", activity.getBuildVersion());
        assertEquals(2211, activity.getBuildNr());
        assertEquals("Flying Fever", activity.getGameName());
        assertEquals(android.os.Build.VERSION.RELEASE, activity.getAPIVersion());
        assertTrue(activity.isConnectedToInternet());
        // getTimeStamp is in seconds, currentTimeMillis divided by 1000, within 2 s.
        assertEquals(System.currentTimeMillis() / 1000.0, activity.getTimeStamp(), 2);
        assertNull("the engine stand-in knows no GPU", activity.getGpuRenderer());
        assertFalse(activity.isLowRamDevice());
        assertTrue(activity.isSmallScreen());

        EngineCalls.clear();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals("in the foreground only logged", 0, EngineCalls.count("nativeOnTrimMemory"));
        // Once paused, TRIM_MEMORY_UI_HIDDEN is expected to be forwarded to the engine.
        activity.onPause();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        EngineCalls.await("engine: MainActivity.nativeOnTrimMemory()");
    }

    @Test
    public void splashFadesAwayDeepLinksAndCrashReports() throws Exception
    {
        MainActivity activity = AppHost.start().get();
        int children = GearActivity.getRoot().getChildCount();
        // Idling the main looper for 600 ms lets the splash removal finish, after which exactly
        // one child has left the root.
        activity.removeSplashScreen();
        GearHost.idleUi();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(children - 1, GearActivity.getRoot().getChildCount());

        EngineCalls.clear();
        // A VIEW intent for a running activity hands its URI string to the engine's deep-link
        // handler.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("flyingfever://hangar/2")));
        EngineCalls.await("engine: MainActivity.DeepLinkHandler(\"flyingfever://hangar/2\")");

        Crashlytics crashlytics = new Crashlytics();
        // Init(true) turns collection on and Init(false) off. Between them, each SetParameter
        // overload is called once (int, String, boolean, long, float, double), along with both
        // Send forms, with and without a line.
        crashlytics.Init(true);
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        crashlytics.SetUserId("player-9");
        crashlytics.SetParameter("level", 7);
        crashlytics.SetParameter("plane", "jet");
        crashlytics.SetParameter("premium", true);
        crashlytics.SetParameter("coins", 12L);
        crashlytics.SetParameter("speed", 1.5f);
        crashlytics.SetParameter("ratio", 0.25);
        crashlytics.Log("landed");
        crashlytics.Send("Hangar.cpp", 120, "fuel below zero");
        crashlytics.Send("Hangar.cpp", "fuel below zero");
        crashlytics.Init(false);
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
    }

    @Test
    public void permissionIsExplainedOnceAndUnknownOnesFail() throws Exception
    {
        MainActivity activity = AppHost.start().get();
        CustomPermissionListener listener = new CustomPermissionListener(activity);
        List<String> results = new ArrayList<>();
        // CAMERA gets no explanation, and its failure callback has run by the time the call
        // returns.
        listener.OnRequestPermissionDialog(Manifest.permission.CAMERA, () -> results.add("camera ok"), () -> results.add("camera failed"));
        assertEquals(List.of("camera failed"), results);

        listener.OnRequestPermissionDialog(Manifest.permission.ACCESS_COARSE_LOCATION, () -> results.add("location ok"), () -> results.add("location failed"));
        GearHost.idleUi();
        AlertDialog explanation = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The message is the coarse-location string resource, and confirming it leads to the
        // success callback.
        assertEquals(activity.getString(R.string.access_coarse_location), shadowOf(explanation).getMessage().toString());
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GearHost.idleUi();
        // A repeat request shows no new dialog and succeeds at once.
        listener.OnRequestPermissionDialog(Manifest.permission.ACCESS_COARSE_LOCATION, () -> results.add("again ok"), () -> results.add("again failed"));
        GearHost.idleUi();
        assertSame("explained only once", explanation, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of("camera failed", "location ok", "again ok"), results);
    }
}
