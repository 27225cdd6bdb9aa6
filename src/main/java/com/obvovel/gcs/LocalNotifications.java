/*
 * Schedules local notifications as AlarmManager broadcasts to the nested AlarmReceiver, and
 * cancels them all on request. Both ScheduleLocalNotification forms pack the notification into
 * Intent extras with an increasing id and pass it to DoScheduleLocalNotification. That method
 * picks a unique request code, sets a wake-up alarm and records the code in the "alerts"
 * preferences, so DismissAllLocalNotifications can cancel each pending alarm later. When an alarm
 * fires, AlarmReceiver either builds the notification itself from an image descriptor or forwards
 * the extras to NotificationService.
 */
package com.obvovel.gcs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

public class LocalNotifications {
	private static final String TAG = "AlarmHelper";

    private static LocalNotifications instance;

    private final Activity activity;
    /**
     * Notification id of the latest schedule; it is pre-incremented, so the first id is 1.
     */
    private int localNotificationCount = 0;
    /**
     * Static, so request codes keep increasing within the process even if the instance were
     * replaced.
     */
    private static int lastRequestCode = 0;

    private LocalNotifications(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only the first call's activity is kept; later calls return the same instance and ignore
     * their argument.
     */
    public static LocalNotifications GetInstance(Activity activity) {
        if (instance == null) {
            instance = new LocalNotifications(activity);
        }

        return instance;
    }

    public void ScheduleLocalNotification(@NonNull String localNotificationBundle, long inSeconds) {
	    try {
		    // A missing key makes getString or getJSONArray throw, and the catch logs it with no
		    // alarm set, though the id has already been consumed; "btns" must be a JSON array and
		    // is stored as its JSON text.
		    JSONObject localNotificationBundleDict = new JSONObject(localNotificationBundle);

            Intent intent = new Intent(activity, AlarmReceiver.class);
            intent.putExtra("id", ++localNotificationCount);

            intent.putExtra("title", localNotificationBundleDict.getString("title"));
            intent.putExtra("body", localNotificationBundleDict.getString("body"));
            intent.putExtra("action", localNotificationBundleDict.getString("action"));
            intent.putExtra("local", true);
            intent.putExtra("message", localNotificationBundleDict.getString("message"));
            intent.putExtra("btns", localNotificationBundleDict.getJSONArray("btns").toString());
            intent.putExtra("url", localNotificationBundleDict.getString("url"));
            intent.putExtra("layout_priority", localNotificationBundleDict.getString("layout_priority"));
            intent.putExtra("hide_content_icon", localNotificationBundleDict.getString("hide_content_icon"));

            // The alarm is set before the image preload starts, so a failing download does not
            // stop the schedule.
            DoScheduleLocalNotification(intent, inSeconds);

		    String imageUrl = localNotificationBundleDict.getString("url");
		    // Only an http or https url is passed to NotificationService.downloadImage, and that
		    // call runs on a new thread, so scheduling does not wait for it.
		    if (imageUrl != null && (imageUrl.startsWith("http://") || imageUrl.startsWith("https://") )) {
			    Log.d(TAG, "ScheduleLocalNotification try preloading imageUrl: " + imageUrl);

			    new Thread() {
				    @Override
				    public void run() {
					    NotificationService.downloadImage(imageUrl);
				    }
			    }.start();
		    }

		    Log.d(TAG, "ScheduleLocalNotification from request: localNotificationBundle=" + localNotificationBundle + ", inSeconds=" + inSeconds);
	    } catch (Exception e) {
		    Log.e(TAG, "ScheduleLocalNotification from request ERROR for: " + localNotificationBundle, e);
	    }
    }

	
	/**
	 * This form throws nothing for missing JSON fields. Empty imageDescriptor and userInfo are
	 * left out of the intent, and a non-empty imageDescriptor later routes the alarm to
	 * PresentLocalNotificationWithImageDescriptor.
	 */
	public void ScheduleLocalNotification(@NonNull String header, @NonNull String body, @NonNull String imageDescriptor, long inSeconds, @NonNull String userInfo) {
		Intent intent = new Intent(activity, AlarmReceiver.class);
		// header and title carry the same text: the image path reads header, while the Bundle path
		// reads title.
		intent.putExtra("header", header);
		intent.putExtra("title", header);
		intent.putExtra("body", body);
		intent.putExtra("local", true);
		intent.putExtra("id", ++localNotificationCount);
		
		if (!imageDescriptor.isEmpty()) {
			intent.putExtra("imageDescriptor", imageDescriptor);
		}
		
		if (!userInfo.isEmpty()) {
			intent.putExtra("userInfo", userInfo);
			// userInfo is also stored as message, so the path without an image can forward it to
			// NotificationService.
			intent.putExtra("message", userInfo);
		}
		
		DoScheduleLocalNotification(intent, inSeconds);

		Log.d(TAG, "ScheduleLocalNotification input: " + header + ", " + body + ", imageDescriptor=" + imageDescriptor + ", inSeconds=" + inSeconds + ", userInfo=" + userInfo);
	}

    private void DoScheduleLocalNotification(Intent intent, long inSeconds) {
        // The request code is the current time truncated to int, or one past the last code when
        // that is not later, so two schedules in the same millisecond get codes of their own.
        int requestCode = lastRequestCode = Math.max((int)System.currentTimeMillis(), lastRequestCode + 1);
        // PendingIntent matching ignores extras, so reusing a request code would match the earlier
        // alarm's PendingIntent and replace its extras and time; distinct codes keep alarms apart.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP wakes the device at wall-clock time now + inSeconds, so 90 seconds becomes
        // 90,000 ms ahead.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + inSeconds * 1000, pendingIntent);
        SharedPreferences preferences = activity.getSharedPreferences("alerts", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Saved as alertid<requestCode> → requestCode, so alarms scheduled before a restart keep
        // their keys. commit() writes synchronously, so the key exists before the method returns.
        editor.putInt("alertid" + requestCode, requestCode);
        editor.commit();
    }
	
	public void DismissAllLocalNotifications() {
		SharedPreferences preferences = activity.getSharedPreferences("alerts", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
		AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(activity, AlarmReceiver.class);
		
		NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll removes notifications already shown; the loop below cancels alarms that have
		// not fired yet.
		notificationManager.cancelAll();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			// Every stored alarm, whatever its id: a rejected bundle leaves a gap in the ids.
			for (String key : preferences.getAll().keySet()) {
				// The -1 default marks a key with no stored code, and such keys are skipped.
				int requestCode = preferences.getInt(key, -1);
				if (requestCode != -1) {
					// The rebuilt intent names only the receiver, which is enough because matching
					// ignores extras: the stored request code picks out the alarm, and
					// FLAG_CANCEL_CURRENT plus cancel() remove it.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					alarmManager.cancel(pendingIntent);
					pendingIntent.cancel();
					editor.remove(key);
					Log.d(TAG, "DismissAllLocalNotifications: Removed intent with id " + requestCode);
				}
			}
		}
		
		// Set to -1 so the next pre-increment yields id 0.
		localNotificationCount = -1;
		// Removals are written in one commit after the loop; keys of alarms that already fired are
		// removed only here.
		editor.commit();
	}


	/**
	 * Runs when an alarm fires, possibly while no activity of the app is running, so it rebuilds
	 * everything it needs from the Context and the intent's extras.
	 */
	public static class AlarmReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "LocalNotifications.AlarmReceiver onReceive");

			try {
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

				PackageManager pm = context.getPackageManager();
				String packageName = context.getPackageName();

				// The launcher activity is looked up from the package and loaded by class name, so
				// the content intent targets it explicitly.
				Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
				String launchClassName = launchIntent.getComponent().getClassName();

				ClassLoader cl = context.getClassLoader();
				Class<?> launchClass = cl.loadClass(launchClassName);

				Log.d(TAG, "LocalNotification activity resolved: " + launchClass.getName());

				launchIntent = new Intent(context, launchClass);
				// SINGLE_TOP together with CLEAR_TOP brings an existing instance of the activity
				// to the front instead of stacking a new one.
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

				int sdkVersion = android.os.Build.VERSION.SDK_INT;
				// Request code 0 with FLAG_UPDATE_CURRENT means every local notification shares
				// one content PendingIntent.
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				// The small icon comes from the manifest meta-data key
				// com.obvovel.gcs.notification_icon; without any meta-data, metaData is null, the
				// outer catch prints the error and no notification appears.
				int appNotificationIconId = applicationInfo.metaData.getInt("com.obvovel.gcs.notification_icon");

				Log.d(TAG, "LocalNotification icon resolved: " + appNotificationIconId);

				String channelId = "gcs_local_notifications_channel_" + context.getApplicationInfo().packageName;
				// Channels exist from Android 8.0; creating a channel again with the same id does
				// not duplicate it, so this runs safely on every alarm.
				if (sdkVersion >= android.os.Build.VERSION_CODES.O) {
					int notificationImportance = NotificationManager.IMPORTANCE_DEFAULT;

					NotificationChannel channel = new NotificationChannel(channelId, context.getApplicationInfo().packageName, notificationImportance);
					notificationManager.createNotificationChannel(channel);
				}

				// Only the header/body form can set imageDescriptor; the JSON form always goes
				// through NotificationService.
				String imageDescriptor = intent.getStringExtra("imageDescriptor");
				if (imageDescriptor != null && imageDescriptor.length() > 0) {
					PresentLocalNotificationWithImageDescriptor(context, intent, channelId, contentIntent, appNotificationIconId);
				} else {
					PresentLocalNotification(context, intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void PresentLocalNotification(Context context, Intent intent)
        {
            final Bundle msg = new Bundle();

            // The extras are rebuilt into the same Bundle shape that RemoteNotificationsHandler
            // passes to NotificationService.onMessageReceived for remote messages.
            msg.putString("title", intent.getStringExtra("title"));
            msg.putString("body", intent.getStringExtra("body"));
            msg.putString("action", intent.getStringExtra("action"));
            msg.putBoolean("local", true);
            msg.putString("message", intent.getStringExtra("message"));
            msg.putString("btns", intent.getStringExtra("btns"));
            msg.putString("url", intent.getStringExtra("url"));
            msg.putString("layout_priority", intent.getStringExtra("layout_priority"));
            msg.putString("hide_content_icon", intent.getStringExtra("hide_content_icon"));
            // The header/body form sets only some keys: the ones it lacks stay absent.
            for (String key : new java.util.ArrayList<>(msg.keySet())) if (msg.get(key) == null) msg.remove(key);

            // Handed off to a new thread, so onReceive returns without waiting for
            // NotificationService.
            new Thread() {
                @Override
                public void run() {
                    NotificationService.onMessageReceived(msg, context);
                }
            }.start();
        }

		private void PresentLocalNotificationWithImageDescriptor(Context context, Intent intent, String channelId, PendingIntent contentIntent, int appNotificationIconId)
		{
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			Bitmap icon = null;
			
			String imageDescriptor = intent.getStringExtra("imageDescriptor");
			if (imageDescriptor != null && imageDescriptor.length() > 0) {
				// The descriptor is tried first as a drawable resource name; with no match
				// getIdentifier returns 0, decodeResource yields null, and the descriptor is
				// retried as a file path.
				int resId = context.getResources().getIdentifier(imageDescriptor,"drawable", context.getPackageName());
				icon = BitmapFactory.decodeResource(context.getResources(), resId, new BitmapFactory.Options());
				if (icon != null) {
					Log.d(TAG, "LocalNotification with image from resources: " + imageDescriptor);
				} else {
					Log.d(TAG, "LocalNotification image from resources is invalid: " + imageDescriptor);
				}
				
				if (icon == null) {
					try {
						icon = BitmapFactory.decodeFile(imageDescriptor, new BitmapFactory.Options());
					} catch (Exception e) {
						Log.e(TAG, "LocalNotification image from local path error: " + imageDescriptor, e);
					}
					
					if (icon != null) {
						Log.d(TAG, "LocalNotification with image from local path: " + imageDescriptor);
					} else {
						Log.d(TAG, "LocalNotification image from local path is invalid: " + imageDescriptor);
					}
				}
			}
			
			Notification notif = null;
			
			// Without a bitmap only the title and text are set; with one, the image is both the
			// large icon and the expanded big picture, and bigLargeIcon(null) hides the large icon
			// when the notification is expanded.
			if (icon == null) {
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
						.setAutoCancel(true)
						.setContentTitle(intent.getCharSequenceExtra("header"))
						.setContentText(intent.getCharSequenceExtra("body"))
						.setDefaults(Notification.DEFAULT_ALL)
						.setPriority(NotificationCompat.PRIORITY_DEFAULT)
						.setSmallIcon(appNotificationIconId)
						.setContentIntent(contentIntent);
				notif = builder.build();
			} else {
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
						.setAutoCancel(true)
						.setContentTitle(intent.getCharSequenceExtra("header"))
						.setContentText(intent.getCharSequenceExtra("body"))
						.setDefaults(Notification.DEFAULT_ALL)
						.setPriority(NotificationCompat.PRIORITY_DEFAULT)
						.setSmallIcon(appNotificationIconId)
						.setContentIntent(contentIntent)
						.setLargeIcon(icon);
				builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(icon).bigLargeIcon((Bitmap) null));
				notif = builder.build();
			}
			
			// Passes userInfo, which is null when it was empty at scheduling, along with the
			// current time in whole seconds.
			NotificationCloseReceiver.handleNotificationContent(context, "default", intent.getStringExtra("userInfo"), (System.currentTimeMillis() / 1000), true);

			try {
				// The scheduling id becomes the notification id, so a second notification with the
				// same id replaces the shown one, and 1 is used when the extra is absent; a
				// SecurityException is printed and the notification is dropped.
				notificationManager.notify(intent.getIntExtra("id", 1), notif);
			}
			catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}
	

}
