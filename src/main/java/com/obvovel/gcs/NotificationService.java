/*
 * Turns an incoming push data bundle into a posted Android notification, or, when the bundle lacks
 * a title or a body, appends its message and action to a JSON list in shared preferences.
 * onMessageReceived reads the target activity, channel and icons from manifest metadata, builds
 * the content, delete and button intents, and chooses a style through LayoutType. An optional
 * image comes from a drawable, a local path or an http(s) URL. Remote images go through
 * getBitmapFromUrl, which reuses a file named by a hash of the URL and otherwise calls
 * downloadImage. currentContext, set by onMessageReceived, is the fallback getDownloadDirectory
 * reads.
 */
package com.obvovel.gcs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.icu.text.BreakIterator;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationService {

    /**
     * Keys inside the bundle that every intent built here carries as its "notification" extra.
     */
    public static final String INTENT_NOTIFICATION = "notification";
    public static final String INTENT_NOTIFICATION_MESSAGE = "message";
    public static final String INTENT_NOTIFICATION_ID = "id";

    /**
     * Intent actions for broadcasts sent to NotificationCloseReceiver: the delete intent and
     * id-less buttons use close, and snooze buttons use snooze.
     */
    public static final String ACTION_CLOSE = "close";
    public static final String ACTION_SNOOZE = "snooze";

    /**
     * Keys read from the incoming data bundle; the buttons value is a JSON array string whose
     * objects carry title and optional id and delay.
     */
    public static final String JSON_KEY_TITLE = "title";
    public static final String JSON_KEY_BODY = "body";
    public static final String JSON_KEY_URL = "url";
    public static final String JSON_KEY_LOCAL = "local";
    public static final String JSON_KEY_MESSAGE = "message";
    public static final String JSON_KEY_LAYOUT_PRIORITY = "layout_priority";
    public static final String JSON_KEY_HIDE_CONTENT_ICON = "hide_content_icon";
    public static final String JSON_KEY_ACTION = "action";
    public static final String JSON_KEY_SNOOZE_DELAY = "delay";
    public static final String JSON_KEY_BUTTONS = "btns";
    public static final String JSON_KEY_BUTTON_ID = "id";
    public static final String JSON_KEY_BUTTON_TITLE = "title";

    /**
     * Shared preferences file and key holding the JSON array of stored message/action entries
     * written when no notification is shown.
     */
    public static final String PREFERENCES_NAME = "GCS::SHARED";
    public static final String PREFERENCES_NOTIFICATION_KEY = "NOTIFICATIONS";

    private static final String DEFAULT_INTENT_OPEN_ACTION_NAME = "default";
    private static final String TAG = "NotificationService";
    /**
     * Suffixes matched case-insensitively and without a dot, so "photo.JPG" qualifies but
     * "photo.webp" does not.
     */
    private static final String[] AVAILABLE_ATTACHMENT_EXTENSIONS = new String[]{"jpg", "png", "gif", "jpeg"};
    /**
     * Key under which a snooze button's bundle carries the whole incoming data bundle.
     */
    public static final String INTENT_BUNDLE = "bundle";

    /**
     * Request codes are derived from the notification id, so each notification's intents are its
     * own: id * 16 for the content intent, + 1 for the delete intent, + 2 + i for button i.
     */
    private static final int REQUEST_CODES_PER_NOTIFICATION = 16;
    /**
     * Last context passed to onMessageReceived; getDownloadDirectory uses its data directory when
     * Utils returns an empty root path.
     */
    private static Context currentContext = null;

    /**
     * Any exception, such as missing metadata, a button without a title or a malformed buttons
     * string, is printed and the message is dropped without a notification.
     */
    public static void onMessageReceived(Bundle data, Context context) {
        try {
            // kept for getDownloadDirectory
            NotificationService.currentContext = context;
            // Get metadata values
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            // Two messages in the same second get the same id, so the second replaces the first
            // notification and its pending intents.
            int id = createIdentifier();

            String activityName = "";
            Intent notificationIntent = new Intent();

            Bundle bnd = new Bundle();
            bnd.putInt(INTENT_NOTIFICATION_ID, id);
            bnd.putString(INTENT_NOTIFICATION_MESSAGE, data.getString(JSON_KEY_MESSAGE));
            if (data.containsKey(JSON_KEY_LOCAL)) {
                bnd.putBoolean(JSON_KEY_LOCAL, data.getBoolean(JSON_KEY_LOCAL));
            }
            activityName = metaData.getString("com.obvovel.gcs.notification_activity", "");

            notificationIntent.setClassName(
                    context.getApplicationContext().getPackageName(),
                    activityName
            );
            notificationIntent.putExtra(INTENT_NOTIFICATION, bnd);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // With no action in the data the intent uses "default", so the action is never null in
            // the storing branch below.
            if (data.containsKey(JSON_KEY_ACTION)) {
                String action = data.getString(JSON_KEY_ACTION);
                notificationIntent.setAction(action);
            } else {
                notificationIntent.setAction(DEFAULT_INTENT_OPEN_ACTION_NAME);
            }

            String appInfoChannelId = metaData.getString("com.obvovel.gcs.notification_channel_id", "");
            // Only bundles with both title and body are shown; anything else is recorded in shared
            // preferences instead.
            if (data.containsKey(JSON_KEY_TITLE) && data.containsKey(JSON_KEY_BODY)) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), appInfoChannelId);
                if (data.containsKey(JSON_KEY_BUTTONS)) {
                    JSONArray btns = new JSONArray(data.getString(JSON_KEY_BUTTONS));

                    // Button request codes follow the content and delete intents' codes.
                    for (int i = 0; i < btns.length(); i++) {
                        JSONObject buttonObj = btns.getJSONObject(i);
                        String btnTitle = buttonObj.getString(JSON_KEY_BUTTON_TITLE);

                        Bundle btnBnd = new Bundle();
                        btnBnd.putInt(INTENT_NOTIFICATION_ID, id);
                        btnBnd.putString(INTENT_NOTIFICATION_MESSAGE, data.getString(JSON_KEY_MESSAGE));
                        int smallIconId = metaData.getInt("com.obvovel.gcs.notification_action_icon");

                        // A button with no id becomes a close broadcast, an id of "snooze" becomes
                        // a snooze broadcast, and any other id is handled below as a URL or an
                        // activity action.
                        if (!buttonObj.has(JSON_KEY_BUTTON_ID) || buttonObj.getString(JSON_KEY_BUTTON_ID).equals(ACTION_SNOOZE)) {
                            boolean isSnooze = buttonObj.has(JSON_KEY_BUTTON_ID) && buttonObj.getString(JSON_KEY_BUTTON_ID).equals(ACTION_SNOOZE);
                            Intent intent = new Intent(context.getApplicationContext(), NotificationCloseReceiver.class);
                            intent.setAction(isSnooze ? ACTION_SNOOZE : ACTION_CLOSE);
                            intent.putExtra(INTENT_NOTIFICATION, btnBnd);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            if (isSnooze) {
                                // A missing delay is stored as 0.
                                btnBnd.putLong(ACTION_SNOOZE, buttonObj.has(JSON_KEY_SNOOZE_DELAY) ? buttonObj.getLong(JSON_KEY_SNOOZE_DELAY) : 0);
                                btnBnd.putBundle(INTENT_BUNDLE, data);
                            }

                            // With id 31235959, button 0 gets request code 31235959 * 16 + 2 =
                            // 499775346; FLAG_CANCEL_CURRENT replaces any earlier intent with that
                            // code.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), id * REQUEST_CODES_PER_NOTIFICATION + 2 + i, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            builder.addAction(smallIconId, btnTitle, pendingIntent);
                        } else {
                            String url = buttonObj.getString(JSON_KEY_BUTTON_ID);

                            Intent intent = null;
                            // A valid URL opens in a viewer; otherwise the id string becomes the
                            // action of an intent to the notification activity.
                            if (URLUtil.isValidUrl(url)) {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            } else {
                                intent = new Intent();
                                intent.setClassName(context.getApplicationContext().getPackageName(), activityName);
                                intent.setAction(url);
                                intent.putExtra(INTENT_NOTIFICATION, btnBnd);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            }
                            PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), id * REQUEST_CODES_PER_NOTIFICATION + 2 + i, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            builder.addAction(smallIconId, btnTitle, pendingIntent);
                        }
                    }
                }

                if (data.containsKey(JSON_KEY_TITLE)) {
                    builder.setContentTitle(data.getString(JSON_KEY_TITLE));
                }

                // Layouts and attachments
                @Nullable LayoutType type = null;
                // Unknown names parse to null and, like a missing key, fall back to TEXT below.
                if (data.containsKey(JSON_KEY_LAYOUT_PRIORITY)) {
                    type = LayoutType.parse(data.getString(JSON_KEY_LAYOUT_PRIORITY));
                }

                if (type == null) {
                    type = LayoutType.TEXT;
                }

                String text = data.getString(JSON_KEY_BODY);
                Bitmap bmpURL = null;

                // The URL is used only when it ends with an image suffix or has no dot at all, so
                // a bare drawable name like "banner" qualifies.
                if (data.containsKey(JSON_KEY_URL)
                    && (checkAttachmentExtension(data.getString(JSON_KEY_URL)) || data.getString(JSON_KEY_URL).indexOf(".") == -1)
                ) {
                    String url = data.getString(JSON_KEY_URL);
                    // Sources are tried in order: drawable resource, then local file path, then
                    // http(s) download, each only while no bitmap has been found.
                    int imageResource = context
                            .getResources()
                            .getIdentifier(url, "drawable", context.getPackageName());
                    // getIdentifier returns 0 when no drawable has that name.
                    if (imageResource != 0) {
                        bmpURL = BitmapFactory.decodeResource(
                                context.getResources(),
                                imageResource,
                                new BitmapFactory.Options()
                        );
                        if (bmpURL != null) {
                            Log.d(TAG, "onMessageReceived with image from resources: " + url);
                        } else {
                            Log.d(TAG, "onMessageReceived image from resources is invalid: " + url);
                        }
                    }

                    if (bmpURL == null && !url.startsWith("http://") && !url.startsWith("https://")) {
                        try {
                            bmpURL = BitmapFactory.decodeFile(
                                    url,
                                    new BitmapFactory.Options()
                            );
                        } catch (Exception ex) {
                            Log.e(TAG, "onMessageReceived image from local path error: " + url, ex);
                        }

                        if (bmpURL != null) {
                            Log.d(TAG, "onMessageReceived with image from local path: " + url);
                        } else {
                            Log.d(TAG, "onMessageReceived image from local path is invalid: " + url);
                        }
                    }

                    // Reached only for http(s) URLs, which the local-path step above skips.
                    if (bmpURL == null && (url.startsWith("http://") || url.startsWith("https://"))) {
                        bmpURL = getBitmapFromUrl(url);
                    }
                }

                builder.setContentText(text);
                // PICTURE without a bitmap falls back to a big text style, and AUTO picks PICTURE
                // only for short bodies with a bitmap.
                @NonNull NotificationCompat.Style style = type.getStyle(text, bmpURL);
                builder.setStyle(style);

                // The large icon is set whenever there is a bitmap, except with a big picture
                // style and hide_content_icon equal to the string "true".
                if (bmpURL != null
                    && (!(style instanceof NotificationCompat.BigPictureStyle) || !data.containsKey(JSON_KEY_HIDE_CONTENT_ICON) || !"true".equals(data.getString(JSON_KEY_HIDE_CONTENT_ICON)))
                ) {
                    builder.setLargeIcon(bmpURL);
                }

                // Bundle.getInt yields 0 when the icon metadata is absent.
                builder.setSmallIcon(metaData.getInt("com.obvovel.gcs.notification_icon"));
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
                builder.setDefaults(Notification.DEFAULT_ALL);
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                // The content intent takes request code id * 16, leaving id * 16 + 1 for the
                // delete intent.
                PendingIntent contentIntent = PendingIntent.getActivity(
                        context.getApplicationContext(), id * REQUEST_CODES_PER_NOTIFICATION, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                builder.setContentIntent(contentIntent);
                builder.setOngoing(false);

                // Dismissing the notification sends a close broadcast carrying the same id and
                // message.
                Intent intent = new Intent(context.getApplicationContext(), NotificationCloseReceiver.class);

                Bundle nbnd = new Bundle();
                nbnd.putInt(INTENT_NOTIFICATION_ID, id);
                nbnd.putString(INTENT_NOTIFICATION_MESSAGE, data.getString(JSON_KEY_MESSAGE));

                intent.setAction(ACTION_CLOSE);
                intent.putExtra(INTENT_NOTIFICATION, nbnd);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                builder.setDeleteIntent(
                        PendingIntent.getBroadcast(context.getApplicationContext(), id * REQUEST_CODES_PER_NOTIFICATION + 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                );

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Posting with an existing id replaces that notification.
                notificationManager.notify(id, builder.build());
            } else {
                String action = notificationIntent.getAction();
                String message = bnd.getString(INTENT_NOTIFICATION_MESSAGE);
                // Nothing is stored when the data has no message.
                if (action != null && message != null) {
                    SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                    // A missing value reads as "[]", and an unparsable stored value is replaced by
                    // an empty array, dropping earlier entries.
                    String present = preferences.getString(PREFERENCES_NOTIFICATION_KEY, "[]");
                    JSONArray storedNotifications;
                    try {
                        storedNotifications = new JSONArray(present);
                    } catch (Exception e) {
                        storedNotifications = new JSONArray();
                    }
                    try {
                        JSONObject entry = new JSONObject();
                        entry.put(INTENT_NOTIFICATION_MESSAGE, message);
                        entry.put(JSON_KEY_ACTION, action);
                        // Entries are appended with no deduplication or size limit.
                        storedNotifications.put(entry);

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(PREFERENCES_NOTIFICATION_KEY, storedNotifications.toString());
                        editor.apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lowercases the whole URL before the suffix check.
     */
    private static boolean checkAttachmentExtension(@NonNull String url) {
        for (String extension : AVAILABLE_ATTACHMENT_EXTENSIONS) {
            if (url.toLowerCase().endsWith(extension)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Formats day, hour, minute and second, e.g. day 5 at 14:03:09 gives "05140309" and id
     * 5140309; the largest, 31235959, times 16 plus 15 still fits in an int.
     */
    private static int createIdentifier() {
        SimpleDateFormat dateformat = new SimpleDateFormat("ddHHmmss", Locale.US);
        return Integer.parseInt(dateformat.format(new Date()));
    }

    /**
     * Returns "" when Utils gives no root path and no context has been seen, so file names then
     * resolve relative to the process directory.
     */
    private static String getDownloadDirectory() {
        String dataDirectory = Utils.GetPathToRootFolder();
        // fallback to default directory
        if (dataDirectory.length() == 0) {
            if (currentContext == null) {
                Log.w(TAG, "getDownloadDirectory currentContext is null.");
                return "";
            }

            dataDirectory = currentContext.getApplicationInfo().dataDir + File.separator;
            Log.d(TAG, "getDownloadDirectory could not get path to root folder. Use data directory instead: " + dataDirectory);
        }

        return dataDirectory;
    }

    @Nullable
    public static String downloadImage(@NonNull String url) {
        InputStream is = null;
        OutputStream os = null;
        // The local name is the download directory plus a hash of the URL bytes, the same name
        // getBitmapFromUrl checks for a cached copy.
        String local = getDownloadDirectory() + Utils.GetDataHash(url.getBytes());

        try {
            URL src = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) src.openConnection();
            connection.setDoInput(true);
            connection.connect();
            is = connection.getInputStream();
            // Opens with append false, so an earlier file at that name is overwritten.
            os = new FileOutputStream(local, false);
            byte[] buffer = new byte[0x10000];
            int bytesRead = -1;
            while ((bytesRead = is.read(buffer)) != -1) {
                try {
                    os.write(buffer, 0, bytesRead);
                    os.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    os.close();
                    is.close();
                    return null;
                }
            }
            os.flush();
            os.close();
            is.close();
            return local;
        } catch (Exception e) {
            Log.e(TAG, "downloadImage failed: local=" + local + "; url=" + url);
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    private static Bitmap getBitmapFromUrl(@NonNull String url) {
        String local = getDownloadDirectory() + Utils.GetDataHash(url.getBytes());
        Log.d(TAG, "getBitmapFromUrl local file " + local + " for url: " + url);

        try {
            if (new File(local).exists()) {
                Log.d(TAG, "getBitmapFromUrl get bitmap from local file");
                try {
                    Bitmap cached = BitmapFactory.decodeFile(local);
                    // A file that doesn't decode is dropped below like one that throws, and downloaded again.
                    if (cached == null) throw new IOException("undecodable cached image");
                    return cached;
                } catch (Exception e) {
                    Log.d(TAG, "getBitmapFromUrl broken bitmap");
                    new File(local).delete();
                }
            }

            Log.d(TAG, "getBitmapFromUrl download file");
            // downloadImage writes to the same hashed path that was just checked.
            local = downloadImage(url);
            return BitmapFactory.decodeFile(local);
        } catch (Exception e) {
            Log.e(TAG, "getBitmapFromUrl failed: local=" + local + "; url=" + url);
            new File(local).delete();
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Values are chosen by name from layout_priority through parse; each value maps a body and
     * optional bitmap to a notification style.
     */
    public enum LayoutType {
        TEXT {
            @Override
            public NotificationCompat.Style getStyle(@Nullable String text, @Nullable Bitmap bitmap) {
                return new NotificationCompat.BigTextStyle().bigText(text);
            }
        },

        AUTO {
            @Override
            public NotificationCompat.Style getStyle(@Nullable String text, @Nullable Bitmap bitmap) {
                // Resolves to TEXT or PICTURE with the default threshold of 13 characters and
                // delegates to that value's style.
                return pickType(text, bitmap, DEFAULT_BODY_LENGTH_THRESHOLD).getStyle(text, bitmap);
            }
        },
        PICTURE {
            @Override
            public NotificationCompat.Style getStyle(@Nullable String text, @Nullable Bitmap bitmap) {
                if (bitmap == null) {
                    return TEXT.getStyle(text, null);
                } else {
                    return new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(text);
                }
            }
        };

        /**
         * Measured in user-perceived characters as counted by pickType.
         */
        public static final int DEFAULT_BODY_LENGTH_THRESHOLD = 13;

        public abstract NotificationCompat.Style getStyle(@Nullable String text, @Nullable Bitmap bitmap);

        /**
         * Without a bitmap always TEXT; with one, PICTURE only when the text is non-null and
         * short, e.g. "Sale ends now" has 13 characters and gives PICTURE.
         */
        public static LayoutType pickType(@Nullable String text, @Nullable Bitmap bitmap, int threshold) {
            if (bitmap == null) return TEXT;

            int count = 0;
            if (text != null) {
                // Character breaks count grapheme clusters, so an emoji with a skin-tone modifier
                // counts as one character.
                BreakIterator iterator = BreakIterator.getCharacterInstance();
                iterator.setText(text);
                while (iterator.next() != BreakIterator.DONE) count++;
            }

            // If there's a picture and length (character count) of the body is at most the threshold,
            // make it a PICTURE notification.
            if (text != null && count <= threshold) {
                return PICTURE;
            } else {
                return TEXT;
            }
        }

        @Nullable
        public static LayoutType parse(String name) {
            try {
                return LayoutType.valueOf(name.toUpperCase(Locale.ENGLISH));
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }
    }
}
