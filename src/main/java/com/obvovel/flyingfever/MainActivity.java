/*
 * Hosts the game inside an Android activity and serves as the Java side of a native engine, which
 * calls its public methods and receives lifecycle and UI events through the native methods at the
 * end. onCreate builds the root layout and splash image, then wires up the store, ad system, crash
 * logging, Play Games, push notifications and deep links, in an order that later callbacks rely
 * on. Each lifecycle callback forwards to the same components, and game pause and resume are
 * queued on the game loop. Preferences act as a string cache, dialogs are built on the UI thread,
 * and local notifications are scheduled through AlarmHelper.
 */
package com.obvovel.flyingfever;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustDeeplink;
import com.adjust.sdk.oaid.AdjustOaid;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.seldera.gear.GameLoop;
import com.seldera.gear.GearActivity;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.chefscore.AppUpdater;
import com.obvovel.chefscore.ChefsCore;
import com.obvovel.chefscore.GooglePlay;
import com.obvovel.gcs.ObvovelIdViews;
import com.obvovel.gcs.Utils;

import java.io.IOException;

public class MainActivity extends GearActivity implements ObvovelIdViews.LifetimeHandler
{

	public static final String PACKAGE_NAME = "com.obvovel.flyingfever";
	/**
	 * Request codes matched in onActivityResult and onRequestPermissionsResult;
	 * POST_NOTIFICATIONS_PERMISSION_RESPONSE is the only one this class checks itself.
	 */
	public static final int BUNDLE_RESPONSE = 1111;
	public static final int GOOGLE_SIGN_IN_RESPONSE = 14475;
	public static final int POST_NOTIFICATIONS_PERMISSION_RESPONSE = 14476;
	public static final int EMAIL_RESPONSE = 123451;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ACCOUNT_NOT_FOUND = 3;
	private static final boolean IS_CHINA_FLAVOR = false;
	private static final boolean IS_ANDROID_CHINA_STORE = false;
	private static final String APP_UPDATER_MANIFEST_URL = "";
	private static final String APP_UPDATER_APK_URL = "";

	/**
	 * Set in onCreate and returned by getInstance, so getInstance yields null until the first
	 * onCreate has run.
	 */
	private static MainActivity activity;
	/**
	 * Static, so every MainActivity shares one Store, replaced on each onCreate.
	 */
	private static Store store;
	private AdSystem adSystem;
	private AlarmHelper alarmHelper;
	private Crashlytics crashlytics;
	private ChefsCore chefsCore;
	private ImageView splashScreen1 = null;
	private ImageView splashScreen2 = null;
	private ConnectivityManager connectivityManager;
	private RemoteNotificationsHandler remoteNotificationsHandler;
	private GooglePlay googlePlay = null;
	/**
	 * Cleared in onPause and set in onResume; onTrimMemory reads it to decide whether the native
	 * side frees memory.
	 */
	private boolean isInForeground = true;
	/**
	 * Prevents a second POST_NOTIFICATIONS request while one is pending; it is set in
	 * OpenNotificationSettings and cleared when the permission result arrives.
	 */
	private boolean notificationPermissionRequestInProgress = false;
	private AppUpdater appUpdater = null;
	/**
	 * Volatile so a failure reported by onAppUpdaterFailed is visible to reads on other threads.
	 */
	private volatile boolean appUpdaterFailed = false;

	public MainActivity() {
		super(false, false);
		adSystem = null;
		alarmHelper = null;
		// Crashlytics and ChefsCore exist from construction, because onCreate calls their JNI
		// setup and the UI visibility listener calls ChefsCore before any other setup.
		crashlytics = new Crashlytics();
		chefsCore = new ChefsCore();
	}

	public static MainActivity getInstance() {
		return activity;
	}

	public void openObvovelStore(String url, String ncidToken, String gcsVersion) {
		// A null url fails isValidUrl, so it returns here; empty token or version strings also
		// return without starting anything.
		if (!URLUtil.isValidUrl(url) || gcsVersion.isEmpty() || ncidToken.isEmpty()) {
			return;
		}

		Intent intent = new Intent(this, ObvovelStoreActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("ncidToken", ncidToken);
		intent.putExtra("gcsVersion", gcsVersion);
		// Needed when the call comes from a non-activity context path; the new screen opens as a
		// task of its own.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public void openWebView(String url) {
		if (!URLUtil.isValidUrl(url)) {
			return;
		}

		Intent intent = new Intent(this, WebviewActivity.class);
		intent.putExtra("url", url);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A failure to start the web view is logged and swallowed so it does not propagate back to
		// the caller.
		try {
			startActivity(intent);
		}catch (Exception e) {
			Log.e("NativeCall", "Failed to start activity", e);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Published before anything below can reach getInstance, including native code set up
		// later in this method.
		activity = this;
		alarmHelper = new AlarmHelper(this);

		try {
			// Class.forName loads and initialises AsyncTask now, on the thread running onCreate;
			// any Throwable is ignored.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
			// Ignored
		}

		ObvovelIdViews.init(this, getString(R.string.google_server_client_id));
		ObvovelIdViews.registerLifetimeHandler(this);

		// Without OpenGL ES 3.0 GearActivity shows its fatal dialog and builds no game: nothing
		// more starts, and the lifecycle callbacks below find no store.
		if (getRoot() == null) {
			return;
		}

		store = new CustomStore(this);
		// Store gets the saved state so it can restore itself; onStart, onResume and the other
		// callbacks assume it exists.
		store.Create(savedInstanceState);

		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// Re-applies the system UI flags whenever the fullscreen flag is clear, so hidden
				// bars are hidden again after they reappear.
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
					chefsCore.SetSystemUIVisibility();
				}
			}
		});
		chefsCore.SetSystemUIVisibility();

		// Both JNI setups run before nativeSetupJNI and nativeOnCreate, so the native side can
		// reach these objects from its first call.
		crashlytics.nativeSetupJNI();
		chefsCore.nativeSetupJNI();

		try {
			googlePlay = new GooglePlay(this);
			googlePlay.onCreate(savedInstanceState);
		}catch (Throwable e) {
			googlePlay = null;
			Log.w("PlayGames", "Play Games is unavailable on this device", e);
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);

		RelativeLayout root = getRoot();
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		root.setBackgroundColor(Color.GRAY);
		// The root carries a grey background and holds the splash image until removeSplashScreen
		// fades it out.
		setContentView(root);

		splashScreen1 = new ImageView(this);
		splashScreen1.setImageResource(R.drawable.logo);
		splashScreen1.setScaleType(ImageView.ScaleType.CENTER_CROP);
		splashScreen1.setId(View.generateViewId());
		RelativeLayout.LayoutParams splashScreenParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		splashScreen1.setLayoutParams(splashScreenParams);
		// Added as a direct child of the root; removeViewWithAnimation later removes it from
		// getRoot, which relies on this parent.
		root.addView(splashScreen1);

		AdjustOaid.readOaid(getApplicationContext());

		final int density = metrics.densityDpi;
		final float bannerHeightDP = 60f;
		// Converts 60 dp to pixels with density/160 as the scale; at 480 dpi this is 3.0 * 60 =
		// 180 pixels.
		int bannerHeightPX = (int)((density/(float) DisplayMetrics.DENSITY_DEFAULT)*bannerHeightDP);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bannerHeightPX);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(layoutParams);
		root.addView(layout);


		// The market flag comes from isAmazon, which always returns false here, so GOOGLE is
		// chosen.
		adSystem = AdSystem.CreateAdSystemInstance(this, new CustomPermissionListener(this), isAmazon() ? AdSystem.EMarket.AMAZON : AdSystem.EMarket.GOOGLE, -1, false);
		adSystem.SetBannersLayout(layout);
		adSystem.SetRootView(root);
		AdSystem.OnCreate(this, savedInstanceState);
		// The ad system must exist before this call; InitDependencies also relies on adSystem
		// being set here.
		nativeSetupJNI(adSystem);

		Utils.OnCreate(this, new Utils.RunnableHandler() {
			@Override
			public void handle(Runnable runnable) {
				// Utils gets a handler that moves its runnables onto the UI thread of the current
				// activity.
				activity.runOnUiThread(runnable);
			}
		});
		// Runs after every JNI setup above, so native start-up can call into all of them.
		nativeOnCreate();

		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		try {
			// NoClassDefFoundError from creating the handler leaves remoteNotificationsHandler
			// null; the token getters treat null as no token.
			remoteNotificationsHandler = new RemoteNotificationsHandler(this);
			remoteNotificationsHandler.generateToken();
			adSystem.SetRemotePushNotificationsToken(remoteNotificationsHandler.getToken());
		}catch (NoClassDefFoundError e) {
			// Ignored
		}

		// Only the China flavour updates its APK itself.
		if (IS_CHINA_FLAVOR && IS_ANDROID_CHINA_STORE) {
			appUpdater = new AppUpdater(this, APP_UPDATER_MANIFEST_URL, APP_UPDATER_APK_URL);
		}

		Intent intent = getIntent();
		// The launching intent is handled here; intents that arrive later go through onNewIntent.
		HandleDeepLink(intent);
	}

	/**
	 * Reports whether openFd succeeds for the asset name; null or empty names are false without
	 * any lookup.
	 */
	private boolean doesAssetExist(String assetName) {
		if (assetName == null || assetName.isEmpty()) {
			return false;
		}

		AssetFileDescriptor fd = null;
		try
		{
			fd = getResources().getAssets().openFd(assetName);
		}
		catch (IOException e) {}

		// Only the success of opening matters, so the descriptor is closed at once and close
		// errors are ignored.
		if (fd != null) {
			try {
				fd.close();
			}catch (IOException e) {}
		}

		return fd != null;
	}

	@Override
	public void processError(String message)
	{
		super.processError(message);
	}

	@Override
	public void onResume()
	{
		// Resume is queued to run on the game loop's next tick instead of being called from the UI
		// callback directly.
		GameLoop.RunOnNextTick(new Runnable() {
			@Override
			public void run() {
				resumeGame();
			}
		});

		// Pending local notifications are cancelled every time the activity returns to the
		// foreground.
		removeNotifications();
		super.onResume();
		if (store == null) {
			return;
		}
		AdSystem.OnResume(this);
		store.OnResume();
		isInForeground = true;
		recreateTextures();

		if (appUpdater != null) {
			appUpdater.onResume();
		}
	}

	@Override
	public void onPause()
	{
		System.out.println("> MainActivity onPause");

		// Pause is queued on the game loop the same way as resume, so the game loop sees pause and
		// resume in callback order.
		GameLoop.RunOnNextTick(new Runnable() {
			@Override
			public void run() {
				pauseGame();
			}
		});

		super.onPause();
		if (store == null) {
			return;
		}
		AdSystem.OnPause(this);
		store.OnPause();
		isInForeground = false;

		System.out.println("< MainActivity onPause");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (store == null) {
			return;
		}
		AdSystem.OnStop(this);
		store.OnStop();
		nativeOnStop();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (store == null) {
			return;
		}
		AdSystem.OnStart(this);
		store.OnStart();
		nativeOnStart();
	}

	@Override
	public void onDestroy()
	{
		System.out.println("> MainActivity onDestroy");

		// Unregistering first stops ObvovelIdViews from calling back into an activity that is
		// being torn down.
		ObvovelIdViews.unregisterLifetimeHandler(this);

		AdSystem.OnDestroy(this);
		Utils.OnDestroy();
		// The updater is shut down and dropped, so later calls to the update methods do nothing.
		if (appUpdater != null) {
			appUpdater.onDestroy();
			appUpdater = null;
		}
		if (store != null) {
			store.OnDestroy();
		}
		// The superclass is destroyed last, after every component has released its own state.
		super.onDestroy();

		System.out.println("< MainActivity onDestroy");
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to all components; components that are null are skipped.
		AdSystem.OnActivityResult(this, requestCode, resultCode, data);
		store.onActivityResult(requestCode, resultCode, data);
		if (googlePlay != null) {
			googlePlay.onActivityResult(requestCode, resultCode, data);
		}
		if (appUpdater != null) {
			appUpdater.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == POST_NOTIFICATIONS_PERMISSION_RESPONSE) {
			// Cleared for any outcome so that OpenNotificationSettings can ask again later.
			notificationPermissionRequestInProgress = false;
			// An empty grantResults array is treated as denied; only a grant regenerates the push
			// token.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (remoteNotificationsHandler != null) {
					remoteNotificationsHandler.generateToken();
				}
			}
		}
	}

	/**
	 * Hides the status and navigation bars in sticky immersive mode while laying content out under
	 * them.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void SetSystemUIVisibility()
	{
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION     | View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	/**
	 * Restores the immersive flags after an alert box has closed.
	 */
	public void OnAlertBoxDissmiss()
	{
		SetSystemUIVisibility();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onLowMemory()
	{
		crashlytics.Log("Android is on low memory");
		System.out.println("Android is on low memory");
	}

	@Override
	public void onTrimMemory (int level)
	{
		// The message is sent both to the crash log and to standard output.
		crashlytics.Log("Android requires to release RAM memory application is in background. Request level " + GetMemoryLevelName(level) + "(" + level + ")");
		System.out.println("Android requires to release RAM memory application is in background. Request level " + GetMemoryLevelName(level) + "(" + level + ")");

		// Native memory trimming runs only while the activity is paused; in the foreground the
		// request is only logged.
		if (!isInForeground) {
			nativeOnTrimMemory();
		}
	}

	/**
	 * Maps a trim level to its constant name; any other value gives "TRIM_MEMORY_DEFAULT".
	 */
	private String GetMemoryLevelName(final int level)
	{
		switch (level)
		{
			case TRIM_MEMORY_COMPLETE:
				return "TRIM_MEMORY_COMPLETE";

			case TRIM_MEMORY_MODERATE:
				return "TRIM_MEMORY_MODERATE";

			case TRIM_MEMORY_UI_HIDDEN:
				return "TRIM_MEMORY_UI_HIDDEN";

			case TRIM_MEMORY_BACKGROUND:
				return "TRIM_MEMORY_BACKGROUND";

			case TRIM_MEMORY_RUNNING_CRITICAL:
				return "TRIM_MEMORY_RUNNING_CRITICAL";

			case TRIM_MEMORY_RUNNING_LOW:
				return "TRIM_MEMORY_RUNNING_LOW";

			case TRIM_MEMORY_RUNNING_MODERATE:
				return "TRIM_MEMORY_RUNNING_MODERATE";
		}
		return "TRIM_MEMORY_DEFAULT";
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// Utils and the ad system see the new intent before deep link handling does.
		Utils.OnNewIntent(intent);
		AdSystem.OnNewIntent(this, intent);
		HandleDeepLink(intent);
	}

	/**
	 * The body is empty, so focus changes do nothing and the superclass version is never called.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
	}

	public Store getCustomStore() {
		return store;
	}

	/**
	 * Stores false under "ObvovelInterstitialsShouldLoad"; commit writes synchronously, and
	 * the lock on this activity orders concurrent callers.
	 */
	public void applyAdsystemHack()
	{
		synchronized (this) {
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor e = p.edit();
			e.putBoolean("ObvovelInterstitialsShouldLoad", false);
			e.commit();
		}
	}

	/**
	 * Returns total memory in bytes, or 0 if the lookup throws.
	 */
	public long getTotalDeviceRAM() {
		try {
			ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			return memoryInfo.totalMem;
		}catch (Exception e) {
			Log.e("MainActivity", "Failed to get device RAM", e);
			return 0;
		}
	}

	/**
	 * A null ActivityManager or any exception yields false.
	 */
	public boolean isLowRamDevice() {
		try {
			ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			if (activityManager == null) {
				return false;
			}

			return activityManager.isLowRamDevice();
		}catch (Exception e) {
			Log.e("MainActivity", "Failed to get low RAM flag", e);
			return false;
		}
	}

	public String getGpuRenderer() {
		return GameLoop.getOpenGLRenderer();
	}

	public String getGpuVendor() {
		return GameLoop.getOpenGLVendor();
	}

	/**
	 * time, title, message, image and user data go to AlarmHelper unchanged.
	 */
	public void addNotification(long time, String title, String message, String image, String userData)
	{
		alarmHelper.setNotification(time, title, message, image, userData);
	}

	public void removeNotifications()
	{
		alarmHelper.cancelNotifications();
	}

	/**
	 * Reflects only the app-level switch; areNotificationsEnabled also checks channels.
	 */
	public boolean isPushNotificationsAllowed() {
		return NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();
	}

	/**
	 * Returns the negation of areNotificationsEnabled, so true means notifications are off; no
	 * prompt is shown here.
	 */
	public boolean askNotificationPermissionIfNeeded() {
		return !areNotificationsEnabled();
	}

	public boolean hasRemoteNotificationsToken() {
		return remoteNotificationsHandler != null && remoteNotificationsHandler.hasToken();
	}

	/**
	 * Returns an empty string when the handler could not be created in onCreate.
	 */
	public String getRemoteNotificationsToken() {
		if (remoteNotificationsHandler != null) {
			return remoteNotificationsHandler.getToken();
		}

		return "";
	}

	public void OpenNotificationSettings()
	{
		final int apiVersion = Build.VERSION.SDK_INT;
		// On API 33 and later without the permission, it requests POST_NOTIFICATIONS instead of
		// opening settings, and returns.
		if (apiVersion >= Build.VERSION_CODES.TIRAMISU &&
				checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			// Only one request at a time; repeated calls return until onRequestPermissionsResult
			// clears the flag.
			if (!notificationPermissionRequestInProgress) {
				notificationPermissionRequestInProgress = true;
				runOnUiThread(()->requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, POST_NOTIFICATIONS_PERMISSION_RESPONSE));
			}
			return;
		}

		Intent intent = new Intent();
		Context context = getApplicationContext();

		// API 26 and later identify the app with EXTRA_APP_PACKAGE; older versions pass package
		// name and uid under the string keys below. Both start a new task.
		if (apiVersion >= Build.VERSION_CODES.O)
		{
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		else
		{
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra("app_package", context.getPackageName());
			intent.putExtra("app_uid", context.getApplicationInfo().uid);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		// The settings screen is started from the application context, not the activity.
		context.startActivity(intent);
	}

	public boolean areNotificationsEnabled()
	{
		// On API 26 and later the result is false when the app switch is off or when any channel
		// has importance NONE; with one blocked channel among several enabled ones, the result is
		// false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

			if(!notificationManager.areNotificationsEnabled())
			{
				return false;
			}

			for (NotificationChannel notificationChannel : notificationManager.getNotificationChannels())
			{
				if (notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE)
				{
					return false;
				}
			}

			return true;

		}
		else
		{
			// Before API 26 there are no channels, so only the app-level switch counts.
			return NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();
		}
	}

	public void openStoreUrl()
	{
		openUrl(store.getStoreUrl());
	}

	/**
	 * Does not check the URL; it posts to the UI thread and quietly does nothing when no installed
	 * app can handle the view intent.
	 */
	private void openUrlUnsafe(final String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				if (intent.resolveActivity(getPackageManager()) == null) {
					return;
				}
				startActivity(intent);
			}
		});
	}

	/**
	 * Invalid URLs, including null, are dropped here before reaching openUrlUnsafe.
	 */
	public void openUrl(String url)
	{
		if (!URLUtil.isValidUrl(url)) {
			return;
		}
		openUrlUnsafe(url);
	}

	public void showRateApp() {
		openStoreUrl();
	}

	/**
	 * The three Play Games calls run on the UI thread and do nothing when googlePlay is null.
	 */
	public void showAchievements()
	{
		runOnUiThread(() -> {
			if (googlePlay != null) {
				googlePlay.showAchievements();
			}
		});
	}

	public void submitAchievementIncremental(final String achievementId, final int progress) {
		runOnUiThread(() -> {
			if (googlePlay != null) {
				googlePlay.submitAchievementIncremental(achievementId, progress);
			}
		});
	}

	public void submitAchievement(final String achievementId) {
		runOnUiThread(() -> {
			if (googlePlay != null) {
				googlePlay.submitAchievement(achievementId);
			}
		});
	}

	public void requestApkUpdateCheck() {
		if (appUpdater != null) {
			appUpdater.requestUpdateCheck();
		}
	}

	public void requestApkUpdateCheckSilent() {
		if (appUpdater != null) {
			appUpdater.requestUpdateCheckSilent();
		}
	}

	public void onAppUpdaterNoNewUpdateFound() {
		onAppUpdaterNoNewUpdateFoundNative();
	}

	/**
	 * The flag is set before native code is told, so it is already visible when the native
	 * callback runs.
	 */
	public void onAppUpdaterFailed() {
		appUpdaterFailed = true;
		Log.d("AppUpdater", "Updater failure reported to MainActivity");
		onAppUpdaterFailedNative();
	}

	public void openTextShareWindow(String messageToSend)
	{
		try
		{
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, messageToSend);
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, null));
		}
		catch (Exception e)
		{
			// Any failure to start the chooser is shown to the player as an alert with the
			// exception message.
			chefsCore.showAlertBox("Error", e.getMessage(), "OK");
		}
	}

	public void openReviewWindow() {
		final ReviewManager reviewManager = ReviewManagerFactory.create(getApplicationContext());
		// The review flow is requested asynchronously; only a successful request launches it, and
		// a failure is printed.
		reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				reviewManager.launchReviewFlow(this, task.getResult());
			}else {
				System.out.println("Failed to open review window. Error: " + task.getException().getMessage());
			}
		});
	}

	/**
	 * True only when a String is stored under the key; getFromCache cannot tell a missing key from
	 * an empty value because both give "".
	 */
	public boolean existInCache(String key)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		return null != sharedPreferences.getString(key, null);
	}

	public String getFromCache(String key)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		return sharedPreferences.getString(key, "");
	}

	/**
	 * Returns null for a null or empty key array; otherwise one value per key, with "" for missing
	 * keys.
	 */
	public final String[] getFromCache(final String[] keys) {
		if (keys == null || keys.length <= 0) {
			return null;
		}

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		final String[] result = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			result[i] = sharedPreferences.getString(keys[i], "");
		}

		return result;
	}

	public void setToCache(String key, String value, boolean immediateSave)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		// When immediateSave is true, commit writes synchronously before returning; otherwise apply
		// writes in the background.
		if (immediateSave) {
			editor.commit();
		} else {
			editor.apply();
		}
	}

	public void setToCache(final String[] keys, final String[] values) {
		if (keys == null || values == null) {
			return;
		}

		// Pairs up to the shorter array; with 3 keys and 2 values the third key is ignored.
		final int length = Math.min(keys.length, values.length);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		for (int i = 0; i < length; i++) {
			editor.putString(keys[i], values[i]);
		}

		// The batch always uses apply, so the write finishes after this method returns.
		editor.apply();
	}

	private void HandleDeepLink(Intent intent) {
		// The native handler is always called, even when the intent has no data and the string is
		// null.
		DeepLinkHandler(intent.getDataString());
		// Only intents carrying data are passed on to Adjust, and only when the Adjust link is
		// valid.
		if (intent.getData() != null && intent.getDataString() != null) {
			final AdjustDeeplink deeplink = new AdjustDeeplink(intent.getData());
			if (deeplink.isValid()) {
				Adjust.processDeeplink(deeplink, getApplicationContext());
			}
		}
	}

	public boolean isAmazon(){
		return false;
	}

	public boolean isHuawei() {
		return false;
	}

	public boolean isConnectedToInternet()
	{
		// True when any active network exists; a null manager gives false.
		return connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null;
	}

	public boolean isSmallScreen()
	{
		// Check tablet
		final int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Small and normal size classes count as small screens; large and xlarge do not.
		return screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL || screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL;
	}

	/**
	 * The dialog is posted to the UI thread and holdApp runs straight after posting, so the app is
	 * held until a button or cancel calls resumeApp.
	 */
	public void showSelectServerBox(final String title, final String text, final String option1, final String option2) {
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Dialog dialog = new AlertDialog.Builder(GearActivity.getInstance()).setTitle(title).setMessage(text).
						setPositiveButton(option1, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												serverSelect(1);
												resumeApp();
											}
										});
									}
								}
						).setNegativeButton(option2, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												serverSelect(2);
												resumeApp();
											}
										});
									}
								}
						).setOnCancelListener(new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialog)
									{
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Cancelling the dialog chooses option 1, the same
												// as the positive button.
												serverSelect(1);
												resumeApp();
											}
										});
									}
								}
						).create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
					}
				});
				dialog.show();
			}
		});
		holdApp();
	}

	/**
	 * Shows only the text as a long toast; title and option are not displayed.
	 */
	public void showDevConsoleWarning(final String title, final String text, final String option) {
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(GearActivity.getInstance(), text, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void showTermsOfServicePopup(final String title, final String text, final String option1, final String option2) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final SpannableString spannableString = new SpannableString(text);
				final String tos = "\u670d\u52a1\u6761\u6b3e";
				// A clickable bold span covers the first occurrence of each fixed phrase; a phrase
				// that is missing from the text gets no span.
				final int tosFoundIndex = text.indexOf(tos);
				if (tosFoundIndex >= 0) {
					spannableString.setSpan(new ClickableSpan() {
													@Override
													public void onClick(View view) {
														Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.example/privacy/termscn"));
														GearActivity.getInstance().startActivity(intent);
													}

													@Override
													public void updateDrawState(TextPaint ds) {
														super.updateDrawState(ds);
														ds.setFakeBoldText(true);
													}
												}, tosFoundIndex, tosFoundIndex + tos.length(),
											Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				final String pp = "\u9690\u79c1\u653f\u7b56";
				final int ppFoundIndex = text.indexOf(pp);
				if (ppFoundIndex >= 0) {
					spannableString.setSpan(new ClickableSpan() {
												@Override
												public void onClick(View view) {
													Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.example/privacy/privacycn"));
													GearActivity.getInstance().startActivity(intent);
												}

												@Override
												public void updateDrawState(TextPaint ds) {
													super.updateDrawState(ds);
													ds.setFakeBoldText(true);
												}
											}, ppFoundIndex, ppFoundIndex + pp.length(),
											Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				// Sixteen density-independent pixels of padding; at density 3.0 this is 48 pixels.
				final int horPadding = (int) (GearActivity.getInstance().getResources().getDisplayMetrics().density * 16);

				final TextView titleText = new TextView(GearActivity.getInstance());
				titleText.setText(title);
				titleText.setGravity(Gravity.CENTER);
				titleText.setTextSize(20f);
				titleText.setTypeface(null, Typeface.BOLD);
				titleText.setPadding(horPadding, horPadding, horPadding, horPadding);
				titleText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				final TextView bodyText = new TextView(GearActivity.getInstance());
				bodyText.setText(spannableString);
				// LinkMovementMethod is what makes the clickable spans respond to taps.
				bodyText.setMovementMethod(LinkMovementMethod.getInstance());
				bodyText.setGravity(Gravity.CENTER);
				bodyText.setPadding(horPadding, 0, horPadding, horPadding);

				final Dialog dialog = new AlertDialog.Builder(GearActivity.getInstance()).
						setCustomTitle(titleText).setView(bodyText).
						setPositiveButton(option1, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								runOnUiThread(() -> {
									// The choice is stored with a synchronous commit before
									// resumeApp runs, so the saved answer exists before the game
									// continues.
									setToCache("TOS_ACCEPTED", "true", true);
									resumeApp();
								});
							}
						}).setNegativeButton(option2, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						runOnUiThread(() -> {
							setToCache("TOS_ACCEPTED", "false", true);
							resumeApp();
							// Declining stores "false", resumes the app and then exits the game
							// loop.
							QuitGame();
						});
					}
				}).create();

				// The dialog cannot be dismissed by back or outside taps, so one of the two
				// buttons must be chosen and resumeApp always runs.
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				dialog.show();
			}
		});
		holdApp();
	}

	/**
	 * Shows only title and text with no buttons, so it closes by back or outside tap; the two
	 * option strings are not used.
	 */
	public void showMessageBox(final String title, final String text, final String option1, final String option2)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Dialog dialog = new AlertDialog.Builder(GearActivity.getInstance()).setTitle(title).setMessage(text).create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * Seconds since boot, counting deep sleep, from elapsedRealtime divided by 1000.
	 */
	public long getUpTime()
	{
		return SystemClock.elapsedRealtime()/1000;
	}

	public long getTimeStamp()
	{
		// Unix time in whole seconds; milliseconds are truncated.
		return System.currentTimeMillis()/1000;
	}

	public void rate(final String title, final String message, final String yes, final String no)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Dialog dialog = new AlertDialog.Builder(GearActivity.getInstance())
						.setMessage(message)
						.setTitle(title)
						.setPositiveButton(yes, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Yes opens the store only when a network is active; otherwise the
								// dialog simply closes.
								if (isConnectedToInternet())
								{
									openStoreUrl();
								}
							}
						})
						.setNegativeButton(no, null)
						.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * Falls back to "0.0" when the package cannot be found.
	 */
	public String getBuildVersion()
	{
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "0.0";
		}
	}

	public int getBuildNr() {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public String getGameName()
	{
		// The label comes from the current GearActivity instance; if the lookup fails the name is
		// "Unknown".
		final Context appContext = GearActivity.getInstance();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return applicationInfo == null ? "Unknown" : appContext.getPackageManager().getApplicationLabel(applicationInfo).toString();
	}

	public String getDeviceModel() {
		return Build.MODEL;
	}

	public String getAPIVersion() {
		return Build.VERSION.RELEASE;
	}

	public void removeSplashScreen() {

		// Both splash views are faded on the UI thread; a null field is skipped.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (splashScreen1 != null) {
					removeViewWithAnimation(splashScreen1);
				}
				if (splashScreen2 != null) {
					removeViewWithAnimation(splashScreen2);
				}
			}
		});
	}

	private void removeViewWithAnimation(final ImageView view) {
		// Define the animation
		Animation fadeOut = new AlphaAnimation(1, 0);  // Alpha animation (from 1 to 0)
		// Fades from fully opaque to transparent over 500 ms before the view is removed.
		fadeOut.setDuration(500);  // Set the duration of the animation in milliseconds

		// Set the animation listener to remove the view after the animation ends
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// No implementation needed
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Remove the view from its parent
				ViewGroup parent = GearActivity.getRoot();
				// Removing the view in onAnimationEnd keeps it visible for the whole fade.
				parent.removeView(view);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// No implementation needed
			}
		});

		// Start the animation
		view.startAnimation(fadeOut);
	}

	public void copyToClipboard(final String str) {
		// Posting to the root view moves the copy onto the UI thread.
		getRoot().post(new Runnable() {
			@Override
			public void run() {
				Clipboard.Build(MainActivity.this).CopyText(str);
			}
		});
	}

	public void QuitGame() {
		GameLoop.Exit();
	}

	/**
	 * Needs adSystem from onCreate; it reads the OAID again and then initialises the ad system's
	 * privacy component.
	 */
	public void InitDependencies() {
		AdjustOaid.readOaid(GearActivity.getInstance().getApplicationContext());
		adSystem.GetPrivacy().Initialize();
	}

	public Store getStore() {
		return store;
	}

	/**
	 * Implemented by the game's native library; dialogs call holdApp after posting and resumeApp
	 * from their button handlers, and serverSelect receives 1 or 2.
	 */
	public native boolean IsSandbox();
	public native void nativeOnCreate();
	public native void nativeOnStart();
	public native void nativeOnStop();
	public native void nativeOnTrimMemory();
	public native void nativeSetupJNI(AdSystem adSystem);
	public native void holdApp();
	public native void resumeApp();
	public native void recreateTextures();
	public native void pauseGame();
	public native void resumeGame();
	public native void onCloseApp();
	public native void serverSelect(int result);
	public native void onAppUpdaterNoNewUpdateFoundNative();
	public native void onAppUpdaterFailedNative();
	public native void DeepLinkHandler(String url);
	public native void initDependencies();
	public native void onRemoteNotificationTokenUpdated(String token);
	public native void updateProductPrices();

	/**
	 * Numeric dotted version that compares part by part as integers, not as text.
	 */
	public class Version implements Comparable<Version> {

		private String version;

		public final String get() {
			return version;
		}

		public Version(String version) {
			if (version == null) {
				throw new IllegalArgumentException("Version can not be null");
			}

			// Accepts digits separated by single dots, such as "1", "1.2" or "10.0.3"; "1.",
			// "1..2" or "v1" throw.
			if (!version.matches("[0-9]+(\\.[0-9]+)*")) {
				throw new IllegalArgumentException("Invalid version format");
			}

			this.version = version;
		}

		@Override
		public int compareTo(Version that) {
			// Any version ranks above null.
			if (that == null) {
				return 1;
			}

			final String[] thisParts = get().split("\\.");
			final String[] thatParts = that.get().split("\\.");
			// Missing parts count as 0, so "1.2" equals "1.2.0", and "1.10" is greater than "1.9"
			// because 10 > 9.
			final int length = Math.max(thisParts.length, thatParts.length);
			for (int i = 0; i < length; i++) {
				int thisPart = 0;
				if (i < thisParts.length) {
					// A part too large for an int makes parseInt throw NumberFormatException.
					thisPart = Integer.parseInt(thisParts[i]);
				}

				int thatPart = 0;
				if (i < thatParts.length) {
					thatPart = Integer.parseInt(thatParts[i]);
				}

				if (thisPart < thatPart) {
					return -1;
				}

				if (thisPart > thatPart) {
					return 1;
				}
			}

			return 0;
		}

		@Override
		public boolean equals(Object that) {
			if (this == that) {
				return true;
			}
			if (that == null) {
				return false;
			}
			// Only exact Version classes compare equal, and equality follows compareTo, so "1.0"
			// equals "1".
			if (this.getClass() != that.getClass()) {
				return false;
			}
			return compareTo((Version) that) == 0;
		}
	}
}
