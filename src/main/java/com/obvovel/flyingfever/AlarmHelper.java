/*
 * Schedules delayed local notifications through AlarmManager and shows them when the alarm fires.
 * setNotification packs title, body, data and image name into a broadcast Intent, schedules it
 * under a random request code, and saves that code in private preferences. cancelNotifications
 * reads the saved codes back to rebuild matching PendingIntents, cancel them and clear the
 * records, then removes posted notifications. AlarmReceiver handles the fired broadcast and posts
 * a notification that opens MainActivity when tapped.
 */
package com.obvovel.flyingfever;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Map;
import java.util.UUID;

public class AlarmHelper {

	static private final String TAG = "AlarmHelper";
	/**
	 * Shared by every AlarmReceiver call in the process and incremented after each post, so
	 * notifications get ids 0, 1, 2 and do not replace one another; it restarts at 0 in a new
	 * process.
	 */
	static private int nextNotificationId = 0;

	static private final String PREF_NAME = "alerts";
	static private final String ALERT_ID_PREFIX = "alertid";

	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_BODY = "body";
	private static final String EXTRA_DATA = "data";
	private static final String EXTRA_IMAGE = "image";
	private final Context			context;
	private final AlarmManager		alarmManager;
	private final NotificationManager	notificationManager;
	private final SharedPreferences sharedPreferences;

	/**
	 * Set on both the scheduling and the cancelling intent; the action takes part in PendingIntent
	 * matching, so the two must agree for cancel to find the alarm.
	 */
	private static final String ACTION_NOTIFY = "com.FlyingFever.NOTIFY";
	private static final String NOTIFICATION_CHANNEL_ID = "AirplaneChefNotificationChannel";

	public AlarmHelper(Context context) {
		this.context = context;
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public void setNotification(long seconds, String title, String body, String image, String data)
	{
		if (seconds <= 0) {
			return;
		}

		// Get the pending intent ready
		Intent broadcastReceiverIntent = new Intent(this.context, AlarmReceiver.class);
		broadcastReceiverIntent.setAction(ACTION_NOTIFY);
		broadcastReceiverIntent.putExtra(EXTRA_TITLE, title);
		broadcastReceiverIntent.putExtra(EXTRA_BODY, body);
		broadcastReceiverIntent.putExtra(EXTRA_DATA, data);
		broadcastReceiverIntent.putExtra(EXTRA_IMAGE, image);
		
		// Distinct request codes give each alarm its own PendingIntent; with one shared code
		// FLAG_UPDATE_CURRENT would overwrite the earlier alarm's extras instead of adding a
		// second alarm.
		int requestCode = UUID.randomUUID().hashCode(); 
                
        PendingIntent pendingIntent = createPendingIntent(broadcastReceiverIntent, requestCode);

		// Wall-clock trigger time in milliseconds that wakes the device, e.g. seconds = 90 fires
		// at the current time plus 90000 ms.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000, pendingIntent);
        
        SharedPreferences.Editor prefsEditor = this.sharedPreferences.edit();
        // Stored as key "alertid" plus the code, so cancelNotifications can find it by prefix even
        // in a later process.
        prefsEditor.putInt(ALERT_ID_PREFIX + requestCode, requestCode);
        prefsEditor.apply();

		Log.d(TAG, "Created pending intent with id " + requestCode + " after " + seconds + " seconds with extras: " + broadcastReceiverIntent.getExtras());
	}
	
	public void cancelNotifications()
	{
		for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
			if (entry.getKey().startsWith(ALERT_ID_PREFIX)) {
				int requestCode = (Integer) entry.getValue();
				// Extras are left out because PendingIntent matching ignores them; the same
				// component, action and request code are enough to get back the PendingIntent made
				// in setNotification.
				Intent broadcastReceiverIntent = new Intent(this.context, AlarmReceiver.class);
				broadcastReceiverIntent.setAction(ACTION_NOTIFY);
				
				PendingIntent pendingIntent = createPendingIntent(broadcastReceiverIntent, requestCode);
				alarmManager.cancel(pendingIntent);
				pendingIntent.cancel();
				
				SharedPreferences.Editor prefs = this.sharedPreferences.edit();
				prefs.remove(entry.getKey());
				prefs.apply();
				Log.d(TAG, "Removed intent with id " + requestCode);
			}
		}
        notificationManager.cancelAll();
		Log.d(TAG, "All notification were canceled");
	}
	
	private PendingIntent createPendingIntent(Intent broadcastReceiverIntent, int id)
	{
		int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		return PendingIntent.getBroadcast(this.context, id, broadcastReceiverIntent, pendingIntentFlags);
	}

	/**
	 * Static nested class so the system can create it from the Intent's component without an
	 * AlarmHelper instance.
	 */
	public static class AlarmReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "Ring ring ring!");
			NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

			Intent notificationIntent = new Intent(context,
			MainActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
				
			int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
			notificationIntent, pendingIntentFlags);

			// Channels exist only from Android 8.0; creating one whose id already exists does not
			// add a second channel, so this runs on every alarm.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
						context.getString(R.string.app_name),
				NotificationManager.IMPORTANCE_DEFAULT);
				notificationManager.createNotificationChannel(channel);
			}

			Notification notification;

			String iconStr = intent.getStringExtra(EXTRA_IMAGE);
			
			// A non-empty image extra names a drawable in this package, looked up by name and
			// decoded as the large icon; otherwise only the small status icon is set.
			if (iconStr != null && !iconStr.isEmpty()) {
				int icon = context.getResources().getIdentifier(iconStr,
						"drawable", context.getPackageName());

				notification = new NotificationCompat.Builder(
					context, NOTIFICATION_CHANNEL_ID)
				.setAutoCancel(true)
				.setContentTitle(intent.getCharSequenceExtra(EXTRA_TITLE))
				.setContentText(intent.getCharSequenceExtra(EXTRA_BODY))
				.setDefaults(Notification.DEFAULT_ALL)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setSmallIcon(R.drawable.ic_stat_notify)
				.setContentIntent(contentIntent)
				.setLargeIcon(
						BitmapFactory.decodeResource(context.getResources(),
								icon, new BitmapFactory.Options())
				).build();
			} else {
				notification = new NotificationCompat.Builder(
					context, NOTIFICATION_CHANNEL_ID)
				.setAutoCancel(true)
				.setContentTitle(intent.getCharSequenceExtra(EXTRA_TITLE))
				.setContentText(intent.getCharSequenceExtra(EXTRA_BODY))
				.setDefaults(Notification.DEFAULT_ALL)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setSmallIcon(R.drawable.ic_stat_notify)
				.setContentIntent(contentIntent)
				.build();
			}
			
			// A SecurityException, such as when notifications are not permitted, is logged and the
			// notification is dropped instead of crashing the receiver.
			try{
				notificationManager.notify(nextNotificationId++, notification);
			}catch (SecurityException e){
				Log.e(TAG, "SecurityException while sending notification: " + e.getMessage());
			}
			
		}
	}
}
