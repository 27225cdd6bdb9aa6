/*
 * Connects a native game layer to Android. The native methods declared here are callbacks into
 * native code. The static methods are what native code calls to open URLs, cache strings, read
 * device and app details, hash files, download content, probe connectivity, and fetch advertising,
 * app-set, attribution and Play Integrity data. OnCreate must run first: it stores the Activity
 * that many methods require, starts the handler thread behind PostRunnable, registers the
 * connectivity receiver and starts the identifier fetches; OnDestroy releases these. Work runs on
 * two four-thread pools, a handler thread and short-lived threads, and results return either
 * straight from those threads or through RunOnMainThread. Notification taps and deep links that
 * arrive before OnInit are kept in SharedPreferences or a pending field and replayed later.
 */
package com.obvovel.gcs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "SameParameterValue", "WeakerAccess"})
public class Utils {
    //region download error codes
    private static final int DLC_ERROR_NOT_ENOUGH_SPACE = 0;
    // OnDLCDownloadFailed substitutes this code for any other whenever NetworkChangeReceiver last
    // reported no connection, so the native side sees a missing network rather than, say, a
    // timeout.
    private static final int DLC_ERROR_NO_INTERNET_CONNECTION = 1;
    private static final int DLC_ERROR_TIMEOUT = 2;
    private static final int DLC_ERROR_CANNOT_CONNECT = 3;
    private static final int DLC_ERROR_UNRESOLVED_HOST = 4;
    private static final int DLC_ERROR_UNKNOWN = 5;
    private static final int REQUEST_ERROR_NO_INTERNET_CONNECTION = 9;
    //endregion

    //region network types
    private static final int NETWORK_TYPE_NOT_CONNECTED = 1;
    // GetNetworkType answers with these codes; NOT_CONNECTED also covers calls made before
    // OnCreate and the case where no ConnectivityManager is available.
    private static final int NETWORK_TYPE_WIFI = 2;
    private static final int NETWORK_TYPE_MOBILE = 3;
    private static final int NETWORK_TYPE_OTHER = 4;
    //endregion

    //region adjust get data status constants
    private static final short ADJUST_DATA_STATE_RETRIEVING = 0;
    // Each of the two Adjust 5.x callbacks moves its own state from RETRIEVING to SUCCESS or
    // FAILURE, and GetAdjustData5x reports done only once neither state is RETRIEVING.
    private static final short ADJUST_DATA_STATE_SUCCESS = 1;
    private static final short ADJUST_DATA_STATE_FAILURE = 2;
    //endregion

    private static final String TAG = "GCSUtils";
    // Position of the adid entry in the comma-joined attribution list, the eighth of its eleven
    // values; GetAdjustData5x fills it with a placeholder and overwrites it once the adid callback
    // succeeds.
    private static final int GCS_ADJUST_ADID_INDEX = 7;
    // Connect and read timeouts in milliseconds for download connections; a read stalled past
    // 20000 ms surfaces as SocketTimeoutException, which DownloadFile reports as DLC_ERROR_TIMEOUT
    // without retrying.
    private static final int CONNECTION_CONNECT_TIMEOUT = 10000;
    private static final int CONNECTION_READ_TIMEOUT = 20000;
    // Retry window in milliseconds for one download; startTs is reset after every written chunk,
    // so the window measures time since the last progress rather than since the start.
    private static final int DOWNLOAD_RETRY_TIMEOUT = 15000;
    // Cancellation flag shared by all downloads started since the last CancelDownloads; it is
    // replaced rather than reset, so each running download keeps watching the object it captured.
    private static AtomicBoolean downloadsCancelled = new AtomicBoolean(false);
    // Counter that gives each GetFileHashAsync call its key; the first call gets 1.
    private static int dlcCheckIndex = 0;
    private static int downloadIndex;

    //region threading stuff
    private static HandlerThread handlerThread = null;
    // True from PostRunnable until the posted callback starts or RemoveRunnable removes it, which
    // tells RemoveRunnable whether a removeCallbacks is still needed.
    private static boolean isPendingRunnable;
    // Handler on handlerThread's looper, created in OnCreate; PostRunnable posts delayed work onto
    // it.
    private static Handler handler = null;
    private static Runnable runnable;
    // Four threads shared by DownloadFile and CheckInternetConnection, so a connectivity check can
    // wait in the queue behind four running downloads.
    private static final ExecutorService executorService = Executors.newFixedThreadPool(4);
    // Separate four-thread pool for GetFileHashAsync, so hashing does not queue behind network
    // work on executorService.
    private static final ExecutorService fileHashExecutorService = Executors.newFixedThreadPool(4);
    //endregion

    public interface RunnableHandler {
        /**
         * Receives each runnable that RunOnMainThread would otherwise pass to
         * Activity.runOnUiThread; the implementation decides which thread runs it.
         */
        void handle(@NonNull Runnable runnable);
    }

    // Registered in OnCreate for connectivity broadcasts and unregistered in OnDestroy.
    private static NetworkChangeReceiver networkChangeReceiver = null;
    // Optional replacement for runOnUiThread, set only by the two-argument OnCreate.
    private static RunnableHandler runnableHandler = null;
    // Filled asynchronously by the Fetch methods; OnCreate seeds these holders with empty strings,
    // so the getters return "" until a fetch stores a value or fails.
    private static final AtomicReference<String> appSetId = new AtomicReference<>();
    private static final AtomicReference<String> advertiserId = new AtomicReference<>();
    private static final AtomicReference<String> adjustAttribution = new AtomicReference<>();
    // Set by OnInit; until then deep links are parked in pendingDeeplinkUrl instead of being sent
    // to CheckDeepLinkUrl.
    private static final AtomicBoolean gcsInitialized = new AtomicBoolean(false);
    // Holds only the most recent deep link received before OnInit; a later one overwrites an
    // earlier one.
    private static final AtomicReference<String> pendingDeeplinkUrl = new AtomicReference<>(null);
    @SuppressLint("StaticFieldLeak") //should be released on activity destroy
    protected static Activity activity = null;

    //region adjust state variables
    private static boolean adjustDataRequested = false;
    // Written from the Adjust listener callbacks and read by the polling thread, hence volatile;
    // adjustDataRequested above makes the listeners register only once across polls.
    private static volatile short adjustAttributionRetrievalState = ADJUST_DATA_STATE_RETRIEVING;
    private static volatile short adjustAdidRetrievalState = ADJUST_DATA_STATE_RETRIEVING;
    // Filled by the attribution callback with eleven values in the same order as the 4.x path, the
    // adid slot left empty until GetAdjustData5x joins the list.
    private static final List<String> adjustAttributionValues = new ArrayList<>();
    private static String adid = null;
    //endregion

    public static void OnCreate(@NonNull Activity context) {
        if (activity != null) {
            Log.w(TAG, "OnCreate already called.");
            return;
        }

        handlerThread = new HandlerThread("GCSBackgroundTaskThreadHandler");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        activity = context;
        appSetId.set("");
        advertiserId.set("");
        adjustAttribution.set("");

        FetchAdvertiserId();
        FetchAppSetId();
        FetchAdjustData();

        // Connectivity broadcasts keep NetworkChangeReceiver.connected current and forward connect
        // and disconnect events to the native side.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkChangeReceiver = new NetworkChangeReceiver();
        activity.registerReceiver(networkChangeReceiver, intentFilter);

        Init(activity);

        OnNewIntent(activity.getIntent());

        // Notification channels exist only from API 26; the channel id, name and description come
        // from application meta-data, and any failure, such as missing meta-data, is only printed.
        // Every notification already shown is cancelled on each OnCreate.
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                    String channelId = ai.metaData.getString("com.obvovel.gcs.notification_channel_id");
                    String channelName = ai.metaData.getString("com.obvovel.gcs.notification_channel_name");
                    NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                    mChannel.setDescription(ai.metaData.getString("com.obvovel.gcs.notification_channel_description"));
                    notificationManager.createNotificationChannel(mChannel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            notificationManager.cancelAll();
        }

        // Debug builds only: checks that the notification activity named in meta-data resolves
        // within this package and shows a dialog with the wrong name if it does not. It runs on
        // the UI thread because it may build and show an AlertDialog.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = activity;
                try {
                    boolean isDebuggable = 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
                    Log.e(TAG, "Utils. Is application in debug mode:" + isDebuggable);
                    PackageManager pm = context.getPackageManager();
                    ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    String activityName = ai.metaData.getString("com.obvovel.gcs.notification_activity", "");
                    if (activityName.length() > 0 && isDebuggable) {
                        try {
                            PackageManager packageManager = context.getPackageManager();
                            String packageName = context.getApplicationContext().getPackageName();
                            ComponentName componentName = new ComponentName(packageName, activityName);
                            ActivityInfo activityInfo = packageManager.getActivityInfo(componentName, 0);
                            String name = activityInfo.name;
                            Log.e(TAG, "Activity name resolved for notifications:" + name);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            AlertDialog ad = new AlertDialog.Builder(context).create();
                            ad.setTitle("Wrong activity set for notifications");
                            ad.setMessage(activityName);
                            ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            ad.show();
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Stores the handler before OnCreate so every RunOnMainThread call, including any made during
    // OnCreate, goes through it; the handler is stored even when OnCreate returns early because it
    // was already called.
    public static void OnCreate(@NonNull Activity context, @NonNull RunnableHandler runnableHandler) {
        Utils.runnableHandler = runnableHandler;
        OnCreate(context);
    }

    // A "notification" bundle extra that has both an action and a message is appended to the JSON
    // array under NOTIFICATIONS in the GCS::SHARED preferences, for CheckPushNotificationActions
    // to deliver later, and its id is cancelled when it is 0 or more. Intent data is treated as a
    // deep link, forwarded now if OnInit has run and parked otherwise.
    public static void OnNewIntent(@NonNull Intent intent) {
        if (activity == null) {
            Log.w(TAG, "Must call " + Utils.class.getCanonicalName() + ".OnCreate(this); in OnCreate activity method first.");
            return;
        }

        Bundle extras = intent.getBundleExtra("notification");

        if (extras != null) {
            String action = intent.getAction();
            String message = extras.getString("message");
            boolean isLocal = extras.getBoolean("local", false);
            if (action != null && message != null) {
                Context appContext = activity.getApplicationContext();
                SharedPreferences preferences = appContext.getSharedPreferences("GCS::SHARED", Context.MODE_PRIVATE);
                String notifications = preferences.getString("NOTIFICATIONS", "[]");
                JSONArray notificationsArray;
                // Unreadable stored JSON is replaced by an empty array, dropping the earlier
                // entries instead of failing the append.
                try { notificationsArray = new JSONArray(notifications); } catch (Exception e) { notificationsArray = new JSONArray(); }
                try {
                    // Entries carry no timestamp, so CheckPushNotificationActions gives them the
                    // time of delivery instead.
                    JSONObject notification = new JSONObject();
                    notification.put("message", message);
                    notification.put("action", action);
                    notification.put("local", isLocal);
                    notificationsArray.put(notification);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("NOTIFICATIONS", notificationsArray.toString());
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // -1 is the default when the bundle has no id, so only explicit ids of 0 or more are
            // cancelled.
            int notificationId = extras.getInt("id", -1);
            if (notificationId >= 0) {
                NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(notificationId);
                }
            }
        }

        Uri data = intent.getData();
        if (data != null) {
            String url = data.toString();
            // Clearing the pending URL first keeps OnInit from replaying an older deep link after
            // this newer one.
            if (gcsInitialized.get()) {
                pendingDeeplinkUrl.set(null);
                CheckDeepLinkUrl(url);
            } else {
                pendingDeeplinkUrl.set(url);
            }
        }
    }

    // Quits the handler thread, unregisters the receiver and drops the Activity, so the activity
    // checks in the other methods treat the bridge as not started. The IllegalArgumentException
    // thrown for a receiver that is not registered is printed and ignored.
    public static void OnDestroy() {
        if (activity == null) {
            Log.w(TAG, "Must call " + Utils.class.getCanonicalName() + ".OnCreate(this); in OnCreate activity method first.");
            return;
        }

        if (null != handlerThread) {
            handlerThread.quit();
            handlerThread = null;
        }

        try {
            activity.unregisterReceiver(networkChangeReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        networkChangeReceiver = null;

        activity = null;
    }

    // Called once the native side is ready; getAndSet takes the parked deep link and clears it in
    // one atomic step, so only one caller can take it.
    public static void OnInit() {
        gcsInitialized.set(true);
        String deeplinkUrl = pendingDeeplinkUrl.getAndSet(null);
        if (null != deeplinkUrl) {
            CheckDeepLinkUrl(deeplinkUrl);
        }
    }

    // Starts an ACTION_VIEW for the URL; when no app can handle it, the ActivityNotFoundException
    // is swallowed and the caller gets no signal, so CanOpenUrl is the way to check beforehand.
    public static void OpenUrl(@NonNull String url) {
        if (activity == null) {
            Log.w(TAG, "OpenUrl: Must call " + Utils.class.getCanonicalName() + ".OnCreate(this); in OnCreate activity method first.");
            return;
        }

        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    // True when at least one activity resolves an ACTION_VIEW intent for the URL, such as a
    // browser for an https link; false before OnCreate or on any error.
    public static boolean CanOpenUrl(@NonNull String url) {
        if (activity == null) {
            Log.w(TAG, "CanOpenUrl: Must call " + Utils.class.getCanonicalName() + ".OnCreate(this); in OnCreate activity method first.");
            return false;
        }

        boolean result = false;
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);
            result = list.size() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    // Both overloads hand work to the LocalNotifications instance for the stored Activity, this
    // one with a prepared bundle string and the next with separate header, body, image and
    // user-info parts; inSeconds is passed through unchanged.
    public static void ScheduleLocalNotification(@NonNull String localNotificationBundle, long inSeconds) {
        if (activity == null) {
            Log.w(TAG, "ScheduleLocalNotification: Must call " + Utils.class.getCanonicalName() + ".OnCreate(this); in OnCreate activity method first.");
            return;
        }

        LocalNotifications
            .GetInstance(activity)
            .ScheduleLocalNotification(localNotificationBundle, inSeconds)
        ;
    }

   public static void ScheduleLocalNotification(@NonNull String header, @NonNull String body, @NonNull String imageDescriptor, long inSeconds, @NonNull String userInfo) {
        if (activity == null) {
            Log.w(TAG, "ScheduleLocalNotification: Must call " + Utils.class.getCanonicalName() + ".OnCreate(this); in OnCreate activity method first.");
            return;
        }

        LocalNotifications
            .GetInstance(activity)
            .ScheduleLocalNotification(header, body, imageDescriptor, inSeconds, userInfo)
        ;
    }

    // Delegates to LocalNotifications and does nothing before OnCreate.
    public static void DismissAllLocalNotifications() {
        if (activity == null) {
            Log.w(TAG, "DismissAllLocalNotifications: Must call " + Utils.class.getCanonicalName() + ".OnCreate(this); in OnCreate activity method first.");
            return;
        }

        LocalNotifications
            .GetInstance(activity)
            .DismissAllLocalNotifications()
        ;
    }

    // Callbacks into native code. Some arrive off the main thread: OnRegisterProgress from a
    // download worker, OnCalculatedHash from the hash pool, OnRunnable from the handler thread and
    // OnAdjustDataReceived from the fetch thread. OnFinish, OnFail and OnInternetConnectionCheck
    // go through RunOnMainThread.
    public static native void SetRemoteNotificationToken(String token);
    public static native void OnInternetConnectionCheck(boolean connected);
    public static native void OnRegisterProgress(long listener, int key, long receivedBytes, long contentLength);
    public static native void OnGooglePlayIntegrityToken(String token);
    public static native void Init(Activity context);
    public static native void CheckDeepLinkUrl(String url);
    public static native void OnRunnable();
    public static native void OnInternetConnected();
    public static native void OnInternetDisconnected();
    public static native void OnAdjustDataReceived();
    public static native void OnPushNotificationAction(byte[] message, String category, boolean isLocal, long timestamp);
    public static native void OnFinish(long listener, int key);
    public static native void OnFail(long listener, int key, int errorCode);
    public static native void OnCalculatedHash(int key, String hash);

    // SaveCache, LoadCache and RemoveCache use Activity.getPreferences, a private file named after
    // the activity class, so values written under one activity are not visible through another;
    // apply writes to disk asynchronously.
    public static void SaveCache(@NonNull String key, @NonNull String value) {
        if (activity == null) {
            Log.w(TAG, "Must call " + Utils.class.getCanonicalName() + ".OnCreate(this); in OnCreate activity method first.");
            return;
        }

        SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.apply();
    }

    @NonNull
    public static String LoadCache(@NonNull String key) {
        if (activity == null) {
            Log.w(TAG, "Must call " + Utils.class.getCanonicalName() + ".OnCreate(this); in OnCreate activity method first.");
            return "";
        }

        SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
        return settings.getString(key, "");
    }

    public static void RemoveCache(@NonNull String key) {
        if (activity == null) {
            Log.w(TAG, "Must call " + Utils.class.getCanonicalName() + ".OnCreate(this); in OnCreate activity method first.");
            return;
        }

        SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.apply();
    }

    @NonNull
    public static String GetVersion() {
        if (activity == null) {
            Log.w(TAG, "Must call " + Utils.class.getCanonicalName() + ".OnCreate(this); in OnCreate activity method first.");
            return "";
        }

        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    // versionCode from the package info, with -1 meaning either not started or a failed lookup.
    public static int GetBuild() {
        if (activity == null) {
            Log.w(TAG, "Must call " + Utils.class.getCanonicalName() + ".OnCreate(this); in OnCreate activity method first.");
            return -1;
        }

        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @NonNull
    public static String GetDeviceModel() {
        return Build.MODEL;
    }

    @NonNull
    public static String GetDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }

    @NonNull
    public static String GetDeviceRegion() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                String region = telephonyManager.getNetworkCountryIso();
                if (region.length() > 0)
                    return region.toUpperCase();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Locale.getDefault().getCountry().toUpperCase();
    }

    @SuppressLint("HardwareIds")
    @NonNull
    public static String GetDeviceIdentifier() {
        try {
            return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    @SuppressLint("HardwareIds")
    @NonNull
    public static String GetCertificateHash() {
        if (activity == null) {
            Log.w(TAG, "Must call " + Utils.class.getCanonicalName() + ".OnCreate(this); in OnCreate activity method first.");
            return "";
        }

        String result = "";
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures.length > 0) {
                Signature signature = info.signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                byte[] hashCode = Base64.encode(md.digest(), Base64.DEFAULT);
                result = new String(hashCode);
                // Base64.DEFAULT wraps lines, so newlines, tabs and spaces are stripped.
                result = result.replaceAll("[\\n\\t ]", "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("name not found", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }

        return result;
    }

    @SuppressLint("HardwareIds")
    @NonNull
    public static String GetAndroidID() {
        try {
            return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.e(TAG, "GetAndroidID error");
            e.printStackTrace();
        }

        return "";
    }

    @NonNull
    public static String GetAdvertiserID() {
        return advertiserId.get();
    }

    @NonNull
    public static String GetAppSetID() {
        return appSetId.get();
    }

    @NonNull
    public static String GetAdjustAttribution() {
        return adjustAttribution.get();
    }

    @NonNull
    public static String GetDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    @NonNull
    public static String GetPackageName() {
        if (activity == null) {
            Log.w(TAG, "Must call " + Utils.class.getCanonicalName() + ".OnCreate(this); in OnCreate activity method first.");
            return "";
        }

        return activity.getPackageName();
    }

    @NonNull
    public static String GetFileHash(@NonNull String path) {
        String pathToFile = GetPathToRootFolder() + path;
        String result = "";
        InputStream is = null;
        try {
            is = new FileInputStream(pathToFile);
            byte[] buffer = new byte[8192];
            int read = 0;

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // read starts at 0 so the loop runs at least once; the final -1 read ends it and is
            // never passed to the digest.
            while (read != -1) {
                read = is.read(buffer);
                if (read > 0) {
                    md5.update(buffer, 0, read);
                }
            }

            result = ConvertHashToString(md5.digest());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    // Hashes on fileHashExecutorService and returns the key at once; native code matches
    // OnCalculatedHash(key, hash) to the request by that key and receives "" for a file that could
    // not be read. The callback runs on the pool thread.
    public static int GetFileHashAsync(@NonNull final String _path) {
        final int index = ++dlcCheckIndex;
        fileHashExecutorService.execute(new Runnable() {
            public void run() {
                String hash = GetFileHash(_path);
                OnCalculatedHash(index, hash);
            }
        });
        return index;
    }

    @NonNull
    public static String GetDataHash(byte[] data) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            return "";
        }

        md.update(data);
        byte[] digest = md.digest();
        return AsHex(digest);
    }

    // File.mkdirs returns false when the directory already exists, as well as on failure.
    public static boolean MakeDir(String path) {
        File dirs = new File(path);
        return dirs.mkdirs();
    }

    // Downloads the URL on executorService into a ".tmp" file under GetPathToRootFolder. An
    // existing ".tmp" is resumed with a Range header, and the file is renamed over the target only
    // after a full transfer. Success reaches native code as OnFinish through RunOnMainThread,
    // failure as OnFail through OnDLCDownloadFailed, and progress as OnRegisterProgress straight
    // from the worker thread. The player value travels as a Player request header.
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void DownloadFile(final long _listener, @NonNull final String _url, @NonNull final String _path, @NonNull final String _player, final int _key, final int _downloadIdentifier) {
        // A download started after CancelDownloads gets a fresh flag; the cancelled downloads keep
        // the set one, so they stay stopped.
        if (Utils.downloadsCancelled.get()) Utils.downloadsCancelled = new AtomicBoolean(false);
        // Captured per download so CancelDownloads still stops this transfer after a later
        // DownloadFile swaps in a new flag.
        final AtomicBoolean downloadsCancelled = Utils.downloadsCancelled;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "DownloadFile start: " + _url + "; " + _downloadIdentifier);
                long startTs = System.currentTimeMillis();
                int retryCount = 0;
                // Attempts repeat while less than DOWNLOAD_RETRY_TIMEOUT (15000 ms) has passed
                // since startTs and the captured flag is clear; every return inside the loop ends
                // the download.
                while ((System.currentTimeMillis() - startTs) < DOWNLOAD_RETRY_TIMEOUT && !downloadsCancelled.get()) {
                    try {
                        if (retryCount > 0) {
                            Log.d(TAG, "DownloadFile retry: " + _url + "; " + _downloadIdentifier + "; retryCount="+retryCount);
                        }
                        retryCount++;
                        String pathToFile = GetPathToRootFolder() + _path;
                        File pathToFileParentFile = new File(pathToFile).getParentFile();
                        // Creates any missing parent directories for a nested path such as
                        // "dlc/a/b.bin"; the result is ignored because the directory may already
                        // exist.
                        pathToFileParentFile.mkdirs();

                        File tmpFile = null;
                        boolean isTmpFileExists = false;
                        try {
                            tmpFile = new File(pathToFile + ".tmp");
                            isTmpFileExists = tmpFile.exists();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        HttpURLConnection connection = null;
                        try {
                            // Example: a 1000-byte .tmp sends "Range: bytes=1000-"; a 206 reply
                            // with Content-Length 500 makes contentLength 1500, and progress is
                            // reported from 1000 upward.
                            long expectedContentLength = isTmpFileExists ? tmpFile.length() : 0;
                            long contentLength = expectedContentLength;

                            URL url = new URL(_url);
                            connection = (HttpURLConnection) url.openConnection();
                            connection.setUseCaches(false);
                            connection.setConnectTimeout(CONNECTION_CONNECT_TIMEOUT);
                            connection.setReadTimeout(CONNECTION_READ_TIMEOUT);
                            if (isTmpFileExists) {
                                connection.setRequestProperty("Range", "bytes=" + expectedContentLength + "-");
                            }
                            connection.setRequestProperty("Player", _player);
                            connection.connect();

                            int responseCode = connection.getResponseCode();
                            // A status other than 200 or 206 ends the download without a retry:
                            // 408 and 504 map to DLC_ERROR_TIMEOUT and every other code maps to
                            // DLC_ERROR_UNKNOWN.
                            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                                if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT ||
                                    responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
                                {
                                    OnDLCDownloadFailed(_listener, _downloadIdentifier, DLC_ERROR_TIMEOUT);
                                } else {
                                    OnDLCDownloadFailed(_listener, _downloadIdentifier, DLC_ERROR_UNKNOWN);
                                }
                                return;
                            }
                            // A 200 reply ignored the range and sends the whole file, so the
                            // partial file is started over.
                            if (responseCode == HttpURLConnection.HTTP_OK && isTmpFileExists) {
                                isTmpFileExists = false;
                                expectedContentLength = contentLength = 0;
                            }

                            // Content-Length counts only the bytes still to come, so it is added
                            // to what is already on disk; without the header, contentLength stays
                            // at the resumed size.
                            String contentLengthHeader = connection.getHeaderField("Content-Length");
                            if (contentLengthHeader != null && contentLengthHeader.length() > 0) {
                                long contentLengthRemainingBytes = Long.parseLong(contentLengthHeader);
                                contentLength += contentLengthRemainingBytes;
                            }

                            InputStream input = connection.getInputStream();
                            // Appends when resuming, and truncates when starting fresh, including
                            // after the 200 reset above.
                            OutputStream output = new FileOutputStream(pathToFile + ".tmp", isTmpFileExists);
                            byte[] buffer = new byte[8 * 1024];
                            int readData;
                            // The flag is checked before each read, so a cancel takes effect after
                            // at most one more 8 KB chunk.
                            while (!downloadsCancelled.get() && (readData = input.read(buffer)) != -1) {
                                expectedContentLength += readData;
                                OnRegisterProgress(_listener, _downloadIdentifier, expectedContentLength, contentLength);
                                try {
                                    output.write(buffer, 0, readData);
                                    output.flush();
                                    // Each write moves startTs forward, so a slow transfer that
                                    // keeps progressing is not ended by the 15000 ms window.
                                    startTs = System.currentTimeMillis();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // A failed write is treated as a full disk and ends the
                                    // download without a retry.
                                    OnDLCDownloadFailed(_listener, _downloadIdentifier, DLC_ERROR_NOT_ENOUGH_SPACE);
                                    output.close();
                                    input.close();

                                    return;
                                }
                            }

                            output.flush();
                            output.close();
                            input.close();
                            // Cancelled mid-transfer: the partial .tmp stays for a later resume.
                            if (downloadsCancelled.get()) {
                                break;
                            }

                            // Deleting the old target first lets the renamed .tmp replace any
                            // previous copy of the file.
                            File downloadFile = new File(pathToFile);
                            downloadFile.delete();
                            new File(pathToFile + ".tmp").renameTo(downloadFile);

                            RunOnMainThread(new Runnable() {
                                public void run() {
                                    OnFinish(_listener, _downloadIdentifier);
                                }
                            });

                            Log.d(TAG, "DownloadFile finished: " + _url + "; " + _downloadIdentifier);
                            return;
                        } catch (UnknownHostException e) {
                            // DNS failures retry after one second until the window is used up, and
                            // then report DLC_ERROR_UNRESOLVED_HOST.
                            Log.d(TAG, "DownloadFile UnknownHostException: " + _url + "; " + _downloadIdentifier + "; will retry=" + ((System.currentTimeMillis() - startTs) < DOWNLOAD_RETRY_TIMEOUT));
                            //noinspection ConstantConditions
                            if ((System.currentTimeMillis() - startTs) >= DOWNLOAD_RETRY_TIMEOUT) {
                                OnDLCDownloadFailed(_listener, _downloadIdentifier, DLC_ERROR_UNRESOLVED_HOST);
                                return;
                            }
                            Thread.sleep(1000);
                        } catch (SocketException e) {
                            // A socket error such as a dropped connection retries after one
                            // second, and the next attempt resumes from whatever the .tmp already
                            // holds.
                            Log.d(TAG, "DownloadFile SocketException: " + _url + "; " + _downloadIdentifier + "; will retry");
                            Thread.sleep(1000);
                        } catch (SocketTimeoutException e) {
                            Log.d(TAG, "DownloadFile SocketTimeoutException: " + _url + "; " + _downloadIdentifier);
                            OnDLCDownloadFailed(_listener, _downloadIdentifier, DLC_ERROR_TIMEOUT);
                            return;
                        } catch (IOException e) {
                            // UnknownHostException, SocketException and SocketTimeoutException are
                            // all IOExceptions and are caught above, so only other I/O errors land
                            // here; they fail at once with DLC_ERROR_CANNOT_CONNECT.
                            Log.d(TAG, "DownloadFile IOException error: " + _url + "; " + _downloadIdentifier);
                            OnDLCDownloadFailed(_listener, _downloadIdentifier, DLC_ERROR_CANNOT_CONNECT);
                            return;
                        } catch (Exception e) {
                            Log.d(TAG, "DownloadFile error occurred: " + e.toString() + "; " + _url + "; " + _downloadIdentifier);
                            OnDLCDownloadFailed(_listener, _downloadIdentifier, DLC_ERROR_UNKNOWN);
                            return;
                        }
                    } catch (Exception e) {
                        // This outer catch also receives an InterruptedException thrown by the
                        // retry sleeps inside the inner catch blocks, and reports it as
                        // DLC_ERROR_UNKNOWN.
                        Log.d(TAG, "DownloadFile unknown error: " + e.toString() + "; " + _url + "; " + _downloadIdentifier);
                        OnDLCDownloadFailed(_listener, _downloadIdentifier, DLC_ERROR_UNKNOWN);
                        return;
                    }
                }
                // Reached when the window expires between attempts or after a cancel; for a
                // cancel, OnDLCDownloadFailed stays silent while the class-wide flag is still the
                // set one.
                Log.d(TAG, "DownloadFile failed after " + retryCount +" retries or downloads were cancelled=" + downloadsCancelled.get() + _url + "; " + _downloadIdentifier);
                OnDLCDownloadFailed(_listener, _downloadIdentifier, DLC_ERROR_UNKNOWN);
            }
        });
    }

    // Available bytes on the root folder's file system; if StatFs rejects that path it falls back
    // to the data directory and then the system root. Example: 250000 free blocks of 4096 bytes
    // give 1024000000 bytes.
    public static long GetFreeSpaceOnDevice() {
        StatFs stat;
        try {
            stat = new StatFs(GetPathToRootFolder());
        } catch (IllegalArgumentException invalidPathException) {
            Log.w(TAG, "GetFreeSpaceOnDevice. Failed gettings stats for root folder");
            try {
                stat = new StatFs(Environment.getDataDirectory().getPath());
            } catch (IllegalArgumentException invalidDataPath) {
                Log.w(TAG, "GetFreeSpaceOnDevice. Failed gettings stats for data directory");
                stat = new StatFs(Environment.getRootDirectory().getPath());
            }
        }
        long availableBlocks = Utils.GetAvailableBlocks(stat);
        long blockSize = Utils.GetBlocksSize(stat);
        return availableBlocks * blockSize;
    }

    // Milliseconds since boot, including deep sleep and unaffected by wall-clock changes, so it
    // suits measuring intervals.
    public static long GetUpTime() {
        return SystemClock.elapsedRealtime();
    }

    @NonNull
    public static String GetPathToRootFolder() {
        if (activity == null) {
            Log.w(TAG, "Must call " + Utils.class.getCanonicalName() + ".OnCreate(this); in OnCreate activity method first.");
            return "";
        }

        File file = activity.getExternalFilesDir(null);
        if (file == null) {
            file = new File(activity.getFilesDir(), "");
        }
        return file.getAbsolutePath() + "/";
    }

    // Reports whether the active network is connected at the time of the call, not whether a
    // server is reachable; CheckInternetConnection probes reachability.
    public static boolean IsConnectedToInternet() {
        if (activity == null) {
            Log.w(TAG, "Must call " + Utils.class.getCanonicalName() + ".OnCreate(this); in OnCreate activity method first.");
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }

        return false;
    }

    // Maps the active connected network to the codes above; types other than Wi-Fi and mobile,
    // such as Ethernet, are logged and reported as NETWORK_TYPE_OTHER.
    public static int GetNetworkType() {
        if (activity == null) {
            Log.w(TAG, "Must call " + Utils.class.getCanonicalName() + ".OnCreate(this); in OnCreate activity method first.");
            return NETWORK_TYPE_NOT_CONNECTED;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    return NETWORK_TYPE_WIFI;
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return NETWORK_TYPE_MOBILE;
                } else {
                    Log.w(TAG, "Utils.GetNetworkType got other network type: " + activeNetwork.getType());
                    return NETWORK_TYPE_OTHER;
                }
            } else {
                return NETWORK_TYPE_NOT_CONNECTED;
            }
        }

        return NETWORK_TYPE_NOT_CONNECTED;
    }

    public static void PostRunnable(int ms) {
        if (activity == null) {
            Log.w(TAG, "Must call " + Utils.class.getCanonicalName() + ".OnCreate(this); in OnCreate activity method first.");
            return;
        }

        // OnRunnable runs on the GCS handler thread after ms milliseconds. Each call replaces the
        // tracked runnable, and only the latest one can be removed through RemoveRunnable. The
        // callback holds the runnable's lock while it runs, which RemoveRunnable waits for.
        runnable = new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    isPendingRunnable = false;
                    Utils.OnRunnable();
                    runnable = null;
                }
            }
        };
        // Set before posting, so a RemoveRunnable that runs before the callback starts still calls
        // removeCallbacks.
        isPendingRunnable = true;
        handler.postDelayed(runnable, ms);
    }

    // Reaches the Play services App Set client only through reflection, so a missing class or
    // method lands in the outer catch and leaves "". The three proxies implement the Task listener
    // interfaces; only the matching callback name stores a result, and any other proxy call
    // returns -1.
    private static void FetchAppSetId() {
        if (activity == null) {
            Log.w(TAG, "Must call " + Utils.class.getCanonicalName() + ".OnCreate(this); in OnCreate activity method first.");
            appSetId.set("");
            return;
        }

        try {
            Class APP_SET_CLASS = Class.forName("com.google.android.gms.appset.AppSet");
            Method getClientMethod = APP_SET_CLASS.getMethod("getClient", Context.class);
            Object client = getClientMethod.invoke(null, activity);

            Class CLIENT_CLASS = client.getClass();
            Method getAppSetIdInfoMethod = CLIENT_CLASS.getMethod("getAppSetIdInfo");
            Object task = getAppSetIdInfoMethod.invoke(client);

            Class TASK_CLASS = task.getClass();
            Method addOnSuccessListenerMethod = TASK_CLASS.getMethod("addOnSuccessListener", OnSuccessListener.class);
            Method addOnFailureListenerMethod = TASK_CLASS.getMethod("addOnFailureListener", OnFailureListener.class);
            Method addOnCanceledListenerMethod = TASK_CLASS.getMethod("addOnCanceledListener", OnCanceledListener.class);

            Object onSuccessListenerProxy = Proxy.newProxyInstance(OnSuccessListener.class.getClassLoader(), new Class<?>[]{ OnSuccessListener.class }, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("onSuccess")) {
                        try {
                            Object param = args[0];
                            Class<?> GMS_APPSET_SRV_APPSET_IDINFO_CLASS = Class.forName("com.google.android.gms.appset.AppSetIdInfo");
                            Method getIdMethod = GMS_APPSET_SRV_APPSET_IDINFO_CLASS.getMethod("getId");
                            String id = (String) getIdMethod.invoke(param);
                            appSetId.set(id);
                        } catch (Exception ex) {
                            Log.e(TAG, "FetchAppSetId: onFailedToFetch");
                            ex.printStackTrace();
                            appSetId.set("");
                        }
                        return 1;
                    }
                    return -1;
                }
            });

            Object onFailureListenerProxy = Proxy.newProxyInstance(OnFailureListener.class.getClassLoader(), new Class<?>[]{ OnFailureListener.class }, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("onFailure")) {
                        Log.e(TAG, "FetchAppSetId: onFailure");
                        ((Exception)args[0]).printStackTrace();
                        appSetId.set("");
                        return 1;
                    }

                    return -1;
                }
            });

            Object onCanceledListenerProxy = Proxy.newProxyInstance(OnCanceledListener.class.getClassLoader(), new Class<?>[]{ OnCanceledListener.class }, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("onCanceled")) {
                        Log.e(TAG, "FetchAppSetId: onCancelled");
                        appSetId.set("");
                        return 1;
                    }
                    return -1;
                }
            });

            addOnSuccessListenerMethod.invoke(task, onSuccessListenerProxy);
            addOnFailureListenerMethod.invoke(task, onFailureListenerProxy);
            addOnCanceledListenerMethod.invoke(task, onCanceledListenerProxy);
        } catch (Exception e) {
            appSetId.set("");
        }
    }

    // Runs on its own thread because getAdvertisingIdInfo blocks and cannot run on the main
    // thread; reflection makes the ads-identifier library optional, and any failure, including its
    // absence, stores "".
    private static void FetchAdvertiserId() {
        if (activity == null) {
            Log.w(TAG, "Must call " + Utils.class.getCanonicalName() + ".OnCreate(this); in OnCreate activity method first.");
            advertiserId.set("");
            return;
        }

        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    Class<?> GMS_ADS_IDENTIFIER_CLIENT_CLASS = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                    Method getInfoMethod = GMS_ADS_IDENTIFIER_CLIENT_CLASS.getMethod("getAdvertisingIdInfo", Context.class);
                    Object info = getInfoMethod.invoke(null, activity);

                    Class<?> GMS_ADS_IDENTIFIER_CLIENT_INFO_CLASS = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
                    Method getIdMethod = GMS_ADS_IDENTIFIER_CLIENT_INFO_CLASS.getMethod("getId");

                    String id = (String)getIdMethod.invoke(info);
                    advertiserId.set(id);
                } catch (Exception e) {
                    advertiserId.set("");
                }
            }
        });

        thread.start();
    }

    // Reads a public field of the attribution object by name; a missing field or a null value
    // gives "", so one absent field does not drop the whole list.
    private static String GetAttributionValue(@NonNull Class<?> AttributionClass, @NonNull Object attribution, @NonNull String name) {
        try {
            Field field = AttributionClass.getField(name);
            Object value = field.get(attribution);
            if (null != value) {
                return value.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    // Uses the synchronous Adjust 4.x getAttribution(). It returns false while no attribution
    // exists yet, so FetchAdjustData polls again, and true after joining eleven values with
    // commas. Exceptions clear the stored attribution and are rethrown, and a
    // NoSuchMethodException, when no zero-argument getAttribution exists, makes FetchAdjustData
    // switch to the 5.x path.
    private static boolean GetAdjustData4x() throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        try {
            Class<?> ADJUST_SDK_API_CLASS = Class.forName("com.adjust.sdk.Adjust");
            Method getAttributionMethod = ADJUST_SDK_API_CLASS.getMethod("getAttribution");
            Object attribution = getAttributionMethod.invoke(null);
            if (null != attribution) {
                Class<?> ADJUST_SDK_ATTRIBUTION_CLASS = Class.forName("com.adjust.sdk.AdjustAttribution");
                List<String> list = new ArrayList<>();
                String costAmountValue = "";
                try {
                    // costAmount is read as a primitive double first; if the field holds a boxed
                    // Double, getDouble throws IllegalArgumentException and the object is read
                    // instead, with null leaving "". A value of 1.5 becomes "1.5".
                    Field costAmountField = ADJUST_SDK_ATTRIBUTION_CLASS.getField("costAmount");
                    try {
                        //todo: get rid of reflection
                        costAmountValue = String.valueOf(costAmountField.getDouble(attribution));
                    } catch (IllegalArgumentException e) {
                        Double costAmountObject = (Double)costAmountField.get(attribution);
                        if (costAmountObject != null ) {
                            costAmountValue = costAmountObject.isNaN() ? "NaN" : String.valueOf(costAmountObject.doubleValue());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // This order fixes each value's position: adid is eighth (GCS_ADJUST_ADID_INDEX 7)
                // and the cost amount tenth, the same layout GetAdjustData5x builds.
                list.add(GetAttributionValue(ADJUST_SDK_ATTRIBUTION_CLASS, attribution, "trackerToken"));
                list.add(GetAttributionValue(ADJUST_SDK_ATTRIBUTION_CLASS, attribution, "trackerName"));
                list.add(GetAttributionValue(ADJUST_SDK_ATTRIBUTION_CLASS, attribution, "network"));
                list.add(GetAttributionValue(ADJUST_SDK_ATTRIBUTION_CLASS, attribution, "campaign"));
                list.add(GetAttributionValue(ADJUST_SDK_ATTRIBUTION_CLASS, attribution, "adgroup"));
                list.add(GetAttributionValue(ADJUST_SDK_ATTRIBUTION_CLASS, attribution, "creative"));
                list.add(GetAttributionValue(ADJUST_SDK_ATTRIBUTION_CLASS, attribution, "clickLabel"));
                list.add(GetAttributionValue(ADJUST_SDK_ATTRIBUTION_CLASS, attribution, "adid"));
                list.add(GetAttributionValue(ADJUST_SDK_ATTRIBUTION_CLASS, attribution, "costType"));
                list.add(costAmountValue);
                list.add(GetAttributionValue(ADJUST_SDK_ATTRIBUTION_CLASS, attribution, "costCurrency"));
                adjustAttribution.set(TextUtils.join(",", list));
                return true;
            }
        } catch (Exception e) {
            adjustAttribution.set("");
            e.printStackTrace();
            throw e;
        }

        return false;
    }

    // Adjust 5.x delivers the adid and attribution through listeners, so the first call registers
    // both proxies and later polls only check their states. It returns true once both callbacks
    // have reported, or on any exception so that polling stops. The joined string is set only when
    // the attribution succeeded, with the adid spliced into slot 7 when that callback succeeded
    // too.
    private static boolean GetAdjustData5x() {
        try {
            Class<?> ADJUST_CLASS = Class.forName("com.adjust.sdk.Adjust");

            if (!adjustDataRequested) {
                adjustDataRequested = true;

                Class<?> ADJUST_ON_ADID_READ_LISTENER_CLASS = Class.forName("com.adjust.sdk.OnAdidReadListener");
                Method getAdidMethod = ADJUST_CLASS.getMethod("getAdid", ADJUST_ON_ADID_READ_LISTENER_CLASS);
                Object onAdidReadListenerProxy = Proxy.newProxyInstance(ADJUST_ON_ADID_READ_LISTENER_CLASS.getClassLoader(), new Class<?>[]{ADJUST_ON_ADID_READ_LISTENER_CLASS}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("onAdidRead")) {
                            try {
                                adid = (String) args[0];
                                adjustAdidRetrievalState = ADJUST_DATA_STATE_SUCCESS;
                            } catch (Exception ex) {
                                Log.e(TAG, "GetAdjustData: onAdidRead failed");
                                ex.printStackTrace();
                                adjustAdidRetrievalState = ADJUST_DATA_STATE_FAILURE;
                            }
                            return 1;
                        }

                        return -1;
                    }
                });
                // getAdid is static, so the target passed to invoke is ignored.
                getAdidMethod.invoke(ADJUST_CLASS, onAdidReadListenerProxy);

                Class<?> ADJUST_ON_ATTRIBUTION_READ_LISTENER_CLASS = Class.forName("com.adjust.sdk.OnAttributionReadListener");
                Method getAttributionMethod = ADJUST_CLASS.getMethod("getAttribution", ADJUST_ON_ATTRIBUTION_READ_LISTENER_CLASS);
                Object onAttributionReadListenerProxy = Proxy.newProxyInstance(ADJUST_ON_ATTRIBUTION_READ_LISTENER_CLASS.getClassLoader(), new Class<?>[]{ADJUST_ON_ATTRIBUTION_READ_LISTENER_CLASS}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("onAttributionRead")) {
                            try {
                                Class<?> ADJUST_SDK_ATTRIBUTION_CLASS = Class.forName("com.adjust.sdk.AdjustAttribution");
                                String costAmountValue = "";
                                try {
                                    Field costAmountField = ADJUST_SDK_ATTRIBUTION_CLASS.getField("costAmount");
                                    try {
                                        //todo: get rid of reflection
                                        costAmountValue = String.valueOf(costAmountField.getDouble(args[0]));
                                    } catch (IllegalArgumentException e) {
                                        Double costAmountObject = (Double)costAmountField.get(args[0]);
                                        if (costAmountObject != null) {
                                            costAmountValue = costAmountObject.isNaN() ? "NaN" : String.valueOf(costAmountObject.doubleValue());
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                adjustAttributionValues.add(GetAttributionValue(ADJUST_SDK_ATTRIBUTION_CLASS, args[0], "trackerToken"));
                                adjustAttributionValues.add(GetAttributionValue(ADJUST_SDK_ATTRIBUTION_CLASS, args[0], "trackerName"));
                                adjustAttributionValues.add(GetAttributionValue(ADJUST_SDK_ATTRIBUTION_CLASS, args[0], "network"));
                                adjustAttributionValues.add(GetAttributionValue(ADJUST_SDK_ATTRIBUTION_CLASS, args[0], "campaign"));
                                adjustAttributionValues.add(GetAttributionValue(ADJUST_SDK_ATTRIBUTION_CLASS, args[0], "adgroup"));
                                adjustAttributionValues.add(GetAttributionValue(ADJUST_SDK_ATTRIBUTION_CLASS, args[0], "creative"));
                                adjustAttributionValues.add(GetAttributionValue(ADJUST_SDK_ATTRIBUTION_CLASS, args[0], "clickLabel"));
                                // Placeholder for the adid, so the list keeps the same eleven
                                // positions as the 4.x path until the final join replaces it.
                                adjustAttributionValues.add("");
                                adjustAttributionValues.add(GetAttributionValue(ADJUST_SDK_ATTRIBUTION_CLASS, args[0], "costType"));
                                adjustAttributionValues.add(costAmountValue);
                                adjustAttributionValues.add(GetAttributionValue(ADJUST_SDK_ATTRIBUTION_CLASS, args[0], "costCurrency"));
                                adjustAttributionRetrievalState = ADJUST_DATA_STATE_SUCCESS;
                            } catch (Exception ex) {
                                Log.e(TAG, "GetAdjustData: onAttributionRead failed");
                                ex.printStackTrace();
                                adjustAttributionRetrievalState = ADJUST_DATA_STATE_FAILURE;
                            }
                            return 1;
                        }

                        return -1;
                    }
                });
                getAttributionMethod.invoke(ADJUST_CLASS, onAttributionReadListenerProxy);
            }

            // Checked every 100 ms by FetchAdjustData; with attribution SUCCESS and adid FAILURE
            // the list is still joined, leaving the adid slot empty.
            boolean done = (adjustAttributionRetrievalState != ADJUST_DATA_STATE_RETRIEVING) &&
                    (adjustAdidRetrievalState != ADJUST_DATA_STATE_RETRIEVING);
            if (done) {
                if (adjustAttributionRetrievalState == ADJUST_DATA_STATE_SUCCESS) {
                    if (adjustAdidRetrievalState == ADJUST_DATA_STATE_SUCCESS && adid != null) {
                        adjustAttributionValues.set(GCS_ADJUST_ADID_INDEX, adid);
                    }
                    adjustAttribution.set(TextUtils.join(",", adjustAttributionValues));
                } else {
                    adjustAttribution.set("");
                }
            }
            return done;
        } catch (Exception ex) {
            adjustAttribution.set("");
            ex.printStackTrace();
            // Returning true on failure stops the poll, and FetchAdjustData still calls
            // OnAdjustDataReceived, here with an empty attribution.
            return true;
        }
    }

    // Polls on a dedicated thread every 100 ms, trying the 4.x API first and switching once to 5.x
    // on NoSuchMethodException. isAlive() is always true when called from inside the running
    // thread, so the loop ends only by the return after OnAdjustDataReceived. Any other exception,
    // such as the SDK class being absent, also counts as done, so native code is notified even
    // when no data could be read.
    private static void FetchAdjustData() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                boolean is4x = true;
                while (isAlive()) {
                    boolean done;
                    try {
                        if (is4x) {
                            done = GetAdjustData4x();
                            if (done) {
                                Log.d(TAG, "FetchAdjustData: Got data using Adjust 4.x API.");
                            }
                        } else {
                            done = GetAdjustData5x();
                            if (done) {
                                Log.d(TAG, "FetchAdjustData: Got data using Adjust 5.x API.");
                            }
                        }
                    } catch (Exception e) {
                        if (is4x && e instanceof NoSuchMethodException) {
                            is4x = false;
                            Log.w(TAG, "FetchAdjustData: Failed using Adjust 4.x API. Try using Adjust 5.x API.");
                            // continue skips the sleep, so the 5.x path is tried at once.
                            continue;
                        } else {
                            Log.e(TAG, "FetchAdjustData: Failed using Adjust 4.x/5.x API. See stack trace.");
                            done = true;
                        }
                    }

                    if (done) {
                        OnAdjustDataReceived();
                        return;
                    }

                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }

    // Adding 0x100 forces three hex digits, so the leading zero survives the substring: byte 0x0a
    // gives 0x10a, "10a", then "0a"; byte -1 gives 0x1ff, then "ff".
    @NonNull private static String ConvertHashToString(@NonNull byte[] hash) {
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }

    // Two passes per byte, high nibble then low, so 0x3c gives '3' then 'c'; masking after the
    // shift keeps a negative byte's sign bits out of its high nibble.
    @NonNull private static String convertToHex(@NonNull byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }

    // Pads values under 16 with a leading zero: 5 becomes "05" and 171 becomes "ab".
    private static String AsHex(byte[] d) {
        StringBuilder o = new StringBuilder(d.length * 2);
        for (byte b : d) {
            int v = b & 0xff;
            if (v < 0x10)
                o.append("0");
            o.append(Long.toString(v, 16));
        }

        return o.toString();
    }

    // Removes the callback posted by PostRunnable if it has not started yet; with awaitEnd it also
    // blocks until a callback that is already running finishes, by taking the lock that callback
    // holds. Clearing runnable afterwards makes a second call do nothing.
    public static void RemoveRunnable(boolean awaitEnd) {
        Log.d(TAG, "RemoveRunnable: " + awaitEnd + "; " + runnable);
        if (runnable != null) {
            if (isPendingRunnable) {
                Log.d(TAG, "RemoveRunnable runnable is pending");
                handler.removeCallbacks(runnable);
                isPendingRunnable = false;
            }
            if (awaitEnd) {
                Log.d(TAG, "RemoveRunnable await runnable to end");
                try {
                    // The Thread was never started, so join would not wait: the callback's lock does.
                    synchronized (runnable) { }
                } catch (Exception e) {
                    Log.d(TAG, "RemoveRunnable failed joining runnable: " + e);
                    e.printStackTrace();
                }
            }
            runnable = null;
        }
    }

    // Sets the flag held by every download started since the last cancel; their loops stop at the
    // next check, and OnDLCDownloadFailed stays silent while this flag remains the current one.
    public static void CancelDownloads() {
        downloadsCancelled.set(true);
    }

    // Tries the first _size URLs in order on executorService and reports true on the first HTTP
    // 200; connection errors and other statuses move on to the next URL, and false is reported
    // only after all of them fail. Each connect waits at most 5000 ms, and both results go through
    // RunOnMainThread.
    public static void CheckInternetConnection(@NonNull final String[] urlPool, final int _size) {
        executorService.execute(new Runnable() {
            public void run() {
                for (int i = 0; i < _size; i++) {
                    try {
                        URL url = new URL(urlPool[i]);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestProperty("User-Agent", "Test");
                        connection.setRequestProperty("Connection", "close");
                        int timeoutMs = 5000;
                        connection.setConnectTimeout(timeoutMs);
                        connection.connect();
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            RunOnMainThread(new Runnable() {
                                public void run() {
                                    OnInternetConnectionCheck(true);
                                }
                            });
                            return;
                        } else {
                            connection.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                RunOnMainThread(new Runnable() {
                    public void run() {
                        OnInternetConnectionCheck(false);
                    }
                });
            }
        });
    }

    // Replays notification taps stored by OnNewIntent to native code on the main thread, in the
    // order they arrived. A missing timestamp defaults to the current Unix time in seconds, and
    // the stored list is reset to an empty array as entries are processed.
    public static void CheckPushNotificationActions() {
        if (activity == null) {
            Log.w(TAG, "Must call " + Utils.class.getCanonicalName() + ".OnCreate(this); in OnCreate activity method first.");
            return;
        }

        Context appContext = activity.getApplicationContext();
        final SharedPreferences preferences = appContext.getSharedPreferences("GCS::SHARED", Context.MODE_PRIVATE);
        String notifications = preferences.getString("NOTIFICATIONS", "[]");
        try {
            final JSONArray log = new JSONArray(notifications);
            Utils.RunOnMainThread(new Runnable() {
                public void run() {
                    for (int i = 0; i < log.length(); i++) {
                        JSONObject notification = null;
                        try {
                            notification = log.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (notification != null) {
                            try {
                                String message = notification.getString("message");
                                String action = notification.getString("action");
                                boolean local = notification.optBoolean("local", false);
                                long timestamp = notification.optLong("timestamp", System.currentTimeMillis() / 1000);
                                Utils.OnPushNotificationAction(message.getBytes(StandardCharsets.UTF_8), action, local, timestamp);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("NOTIFICATIONS", "[]");
                            editor.apply();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Requests a Play Integrity token through reflection. The nonce is hashed to 40 hex characters
    // by GetDataHash and then Base64-encoded with Base64.DEFAULT. Only a success listener is
    // attached, so a failed request produces no callback, and errors while building the request
    // are printed.
    public static void InitGooglePlayIntegrity(String nonce) {
        if (activity == null) {
            Log.w(TAG, "Must call " + Utils.class.getCanonicalName() + ".OnCreate(this); in OnCreate activity method first.");
            return;
        }

        try {
            String data = GetDataHash(nonce.getBytes(StandardCharsets.UTF_8));
            data = Base64.encodeToString(data.getBytes(), Base64.DEFAULT);

            Class<?> CLASS = Class.forName("com.google.android.play.core.integrity.IntegrityManagerFactory");
            Method create = CLASS.getMethod("create", Context.class);
            Object integrityManager = create.invoke(null, activity.getApplicationContext());

            Class<?> TOKEN_REQUEST_CLASS = Class.forName("com.google.android.play.core.integrity.IntegrityTokenRequest");
            Method builder = TOKEN_REQUEST_CLASS.getMethod("builder");
            Object request = builder.invoke(TOKEN_REQUEST_CLASS);

            Class<?> REQUEST_BUILDER_CLASS = Class.forName("com.google.android.play.core.integrity.IntegrityTokenRequest$Builder");
            Method setNonce = REQUEST_BUILDER_CLASS.getMethod("setNonce", String.class);
            Method build = REQUEST_BUILDER_CLASS.getMethod("build");

            setNonce.invoke(request, data);
            request = build.invoke(request);

            Class<?> INTEGRITY_MANAGER_CLASS = Class.forName("com.google.android.play.core.integrity.IntegrityManager");
            Method requestIntegrityToken = INTEGRITY_MANAGER_CLASS.getMethod("requestIntegrityToken", TOKEN_REQUEST_CLASS);
            Object requestTask = requestIntegrityToken.invoke(integrityManager, request);

            Class<?> TASK_CLASS = requestTask.getClass();
            Method addOnSuccessListener = TASK_CLASS.getMethod("addOnSuccessListener", OnSuccessListener.class);

            Class<?> TOKEN_RESPONSE_CLASS = Class.forName("com.google.android.play.core.integrity.IntegrityTokenResponse");
            Object onSuccessListenerProxy = Proxy.newProxyInstance(OnSuccessListener.class.getClassLoader(), new Class<?>[]{OnSuccessListener.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("onSuccess")) {
                        try {
                            Method token = TOKEN_RESPONSE_CLASS.getMethod("token");
                            String tokenValue = (String) token.invoke(args[0]);
                            OnGooglePlayIntegrityToken(tokenValue);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return 1;
                    }
                    return -1;
                }
            });

            addOnSuccessListener.invoke(requestTask, onSuccessListenerProxy);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Checks the class-wide cancellation flag as it stands when called. The connectivity test runs
    // on the main thread when the callback is dispatched, so a download that fails while offline
    // reports DLC_ERROR_NO_INTERNET_CONNECTION instead of its own code; a timeout (2) becomes 1.
    private static void OnDLCDownloadFailed(final long _listener, final int _id, final int _errorCode) {
        if (downloadsCancelled.get()) {
            Log.w(TAG, "OnDLCDownloadFailed. Downloads cancelled. Listener will not be called");
            return;
        }

        RunOnMainThread(new Runnable() {
            public void run() {
                int errorCode = NetworkChangeReceiver.connected ? _errorCode : DLC_ERROR_NO_INTERNET_CONNECTION;
                OnFail(_listener, _id, errorCode);
            }
        });
    }

    // The long variants exist from API 18; the int variants are used below that level.
    private static long GetAvailableBlocks(StatFs stat) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                stat.getAvailableBlocksLong() : stat.getAvailableBlocks();
    }

    private static long GetBlocksSize(StatFs stat) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                stat.getBlockSizeLong() : stat.getBlockSize();
    }

    // Routes work to the injected RunnableHandler when one exists and otherwise to the Activity's
    // UI thread; before OnCreate or after OnDestroy the runnable is dropped with a warning.
    public static void RunOnMainThread(@NonNull final Runnable runnable) {
        if (activity == null) {
            Log.w(TAG, "Must call " + Utils.class.getCanonicalName() + ".OnCreate(this); in OnCreate activity method first.");
            return;
        }

        if (runnableHandler != null) {
            runnableHandler.handle(runnable);
        } else {
            activity.runOnUiThread(runnable);
        }
    }

    // Tracks connectivity from CONNECTIVITY_ACTION broadcasts and forwards each change to native
    // code through RunOnMainThread.
    public static class NetworkChangeReceiver extends BroadcastReceiver {
        /**
         * Starts as true, so failures before the first broadcast keep their own error code;
         * OnDLCDownloadFailed reads it.
         */
        public static boolean connected = true;

        @Override
        public void onReceive(final Context context, final Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
            connected = networkInfo != null && networkInfo.isConnected();
            if (connected) {
                RunOnMainThread(new Runnable() {
                    public void run() {
                        OnInternetConnected();
                    }
                });
            } else {
                RunOnMainThread(new Runnable() {
                    public void run() {
                        OnInternetDisconnected();
                    }
                });
            }
        }
    }

}
