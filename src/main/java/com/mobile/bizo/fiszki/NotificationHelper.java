/*
 * Keeps per-id notification settings (enabled flag, delay, text and pending alarm time) in one
 * private SharedPreferences file, each under a prefix followed by the numeric id.
 * scheduleNotification sets a one-shot wake-up alarm that broadcasts to NotificationAlarm with the
 * id as an extra, and it saves the target time. restoreAllNotificationAlarms reads those saved
 * times back to re-register the alarms. disableNotification cancels the alarm, removes the saved
 * time and clears any shown notification. notify builds the notification from the stored text and
 * posts it under the same id.
 */
package com.mobile.bizo.fiszki;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.mobile.bizo.common.Util;

import java.util.Calendar;

/**
 * Every member is static, so the class is used through its static methods.
 */
public class NotificationHelper extends Notification {
	
	public static final String NOTIFICATION_PREFERENCES_NAME = "notifications_prefs";
	/**
	 * Keys are formed as prefix plus id: id 3 is stored as "enabled_3", "days_3", "text_3" and
	 * "alarm_3".
	 */
	public static final String NOTIFICATION_ENABLED_PREFIX = "enabled_";
	public static final String NOTIFICATION_DAYS_PREFIX = "days_";
	private static final String NOTIFICATION_TEXT_PREFIX = "text_";
	/**
	 * restoreAllNotificationAlarms scans for this prefix and parses the rest of the key as an int,
	 * so every key in this file starting with "alarm_" must end in an integer id.
	 */
	private static final String NOTIFICATION_ALARM_PREFIX = "alarm_";
	
	private static final String DEFAULT_NOTIFICATION_TEXT = "Play and learn English!";
	private static final boolean DEFAULT_ENABLED = true;
	/**
	 * With TIME_UNIT set to Calendar.DATE, an unconfigured id gets its default reminder two days
	 * after scheduling.
	 */
	private static final int DEFAULT_DAYS_VALUE = 2;
	private static final int TIME_UNIT = Calendar.DATE;
	
	private static SharedPreferences getSharedPreferences(Context context){
		return context.getSharedPreferences(NOTIFICATION_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
	
	public static boolean isNotificationEnabled(Context context, int notificationId){
        // An id that was never configured counts as enabled.
        return getSharedPreferences(context).getBoolean(NOTIFICATION_ENABLED_PREFIX + notificationId, DEFAULT_ENABLED);
	}
	
	public static void setNotificationEnabled(Context context, int notificationId, boolean enabled){
		SharedPreferences prefs = getSharedPreferences(context);
		// commit writes synchronously, so the value is stored before the method returns.
		prefs.edit().putBoolean(NOTIFICATION_ENABLED_PREFIX + notificationId, enabled).commit();
	}
	
	public static int getNotificationDays(Context context, int notificationId){
        return getSharedPreferences(context).getInt(NOTIFICATION_DAYS_PREFIX + notificationId, DEFAULT_DAYS_VALUE);
	}
	
	public static void setNotificationDays(Context context, int notificationId, int days){
		final SharedPreferences prefs = getSharedPreferences(context);
		prefs.edit().putInt(NOTIFICATION_DAYS_PREFIX + notificationId, days).commit();
	}
	
	public static String getNotificationText(Context context, int notificationId){
		return getSharedPreferences(context).getString(NOTIFICATION_TEXT_PREFIX + notificationId, DEFAULT_NOTIFICATION_TEXT);
	}
	
	public static void setNotificationText(Context context, int notificationId, String text){
		final SharedPreferences prefs = getSharedPreferences(context);
		prefs.edit().putString(NOTIFICATION_TEXT_PREFIX + notificationId, text).commit();
	}

	/**
	 * Get PendingIntent that starts NotificationAlarm BroadcastReceiver
	 */
	private static PendingIntent getAlarmPendingIntent(Context context, int notificationId){
		final Intent nIntent = new Intent(context.getApplicationContext(), NotificationAlarm.class);
        nIntent.putExtra("userID", notificationId);
        // The request code is the notification id, so each id has its own PendingIntent, and an
        // equal intent with the same id matches it again. That matching is what lets
        // disableNotification cancel the alarm set here. FLAG_UPDATE_CURRENT refreshes the extra.
        return PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, nIntent, Util.getPendingIntentMutabilityFlag(true) | PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Schedules notification (alarm) in given time amount from now.
	 * E.g. call scheduleNotification(context, 0, Calendar.MINUTE, 15) to schedule notification in 15 minutes.
	 * @param calendarField field type used in adding time, a Calendar.* field that determines time unit
	 * @param amount amount of time added to the current time (it can be negative)
	 */
	public static void scheduleNotification(Context context, int notificationId, int calendarField, int amount){
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		// Example: calendarField DATE with amount 2 gives now plus two days; MILLISECOND with 5000
		// gives five seconds from now. A negative amount gives a past time, which AlarmManager
		// fires right away.
		c.add(calendarField, amount);
		
		AlarmManager alarmMgr = (AlarmManager)(context.getSystemService(Context.ALARM_SERVICE));
		PendingIntent nPendingIntent = getAlarmPendingIntent(context, notificationId);

		// A new set with a matching PendingIntent replaces the earlier alarm, so each id has at
		// most one pending alarm.
		alarmMgr.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), nPendingIntent);
		
		SharedPreferences prefs = getSharedPreferences(context);
		Editor editor = prefs.edit();
		// The absolute trigger time is saved so that restoreNotificationAlarm can rebuild the
		// alarm later.
		editor.putLong(NOTIFICATION_ALARM_PREFIX + notificationId, c.getTimeInMillis());
		editor.commit();
	}
	
	/**
	 * Schedules notification after the configured number of days, if it is enabled
	 */
	public static void scheduleDefaultNotification(Context context, int notificationId){
		// When disabled, nothing is scheduled and any alarm already set for this id stays in
		// place.
		if(isNotificationEnabled(context, notificationId)){
			scheduleNotification(context, notificationId, TIME_UNIT, getNotificationDays(context, notificationId));
		}
    }
	
	/**
	 * Cancels scheduled notification
	 */
	public static void disableNotification(Context context, int notificationId){
		AlarmManager alarmMgr = (AlarmManager)(context.getSystemService(Context.ALARM_SERVICE));
		alarmMgr.cancel(getAlarmPendingIntent(context, notificationId));

		SharedPreferences prefs = getSharedPreferences(context);
		Editor editor = prefs.edit();
		// Removing the saved time keeps restoreAllNotificationAlarms from re-creating this alarm.
		editor.remove(NOTIFICATION_ALARM_PREFIX + notificationId);
		editor.commit();

		// Also removes a notification for this id that is already on screen.
		cancelNotification(context, notificationId);
	}
	
	/**
	 * Restores all alarms related with registered notifications
	 */
	public static void restoreAllNotificationAlarms(Context context){
		for(String alarmKey : getSharedPreferences(context).getAll().keySet()){
			if(alarmKey.startsWith(NOTIFICATION_ALARM_PREFIX)){
				// Example: the key "alarm_7" yields id 7.
				int notificationId = Integer.parseInt(alarmKey.substring(NOTIFICATION_ALARM_PREFIX.length()));
				restoreNotificationAlarm(context, notificationId);
			}
		}
	}
	
	/**
	 * Restores notification alarm
	 */
	private static void restoreNotificationAlarm(Context context, int notificationId){
		// A missing key reads as -1, so ids without a saved time are skipped.
		long alarmTime = getSharedPreferences(context).getLong(NOTIFICATION_ALARM_PREFIX + notificationId, -1);
		if(alarmTime > 0){
			// Example: an alarm due in one hour gives 3,600,000 ms, and one already in the past
			// gives 5000 ms. scheduleNotification then saves the new target time in place of the
			// old one.
			int timeFromNow = (int) Math.max(5000, alarmTime - System.currentTimeMillis()); // use at least 5 seconds from now
			scheduleNotification(context, notificationId, Calendar.MILLISECOND, timeFromNow);
		}		
	}
	
	/**
	 * Creates notification
	 * @param text text shown in a notification
	 */
    private static Notification getNotification(Context context, String text) {
        // first prepare an Intent and its corresponding PendingIntent
        Intent nIntent = new Intent(context, MainActivity.class);
        // MAIN plus LAUNCHER makes a tap open MainActivity the way the launcher icon does.
        nIntent.setAction(Intent.ACTION_MAIN);
        nIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Request code 0 is the same for every notification id, so all notifications share this
        // one content PendingIntent.
        PendingIntent notificationIntent = PendingIntent.getActivity(context, 0, nIntent, PendingIntent.FLAG_UPDATE_CURRENT | Util.getPendingIntentMutabilityFlag(true));

        // and finally prepare the Notification
        boolean addIcon = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

        // AutoCancel removes the notification when it is tapped. OnlyAlertOnce keeps sound and
        // vibration from repeating when the same id is posted again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setSmallIcon(addIcon ? R.drawable.icon : R.drawable.notification_icon)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(notificationIntent);

        // Below Lollipop the app icon itself is the small icon. From Lollipop on, the small icon
        // is notification_icon and the app icon is shown as the large icon.
        if (!addIcon) {
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
            builder.setLargeIcon(icon);
        }

        String channelId = "Reminder";
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O, a notification needs a channel. Creating the "Reminder" channel again on
        // each call is allowed, and it keeps the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelId, importance);
            builder.setChannelId(channelId);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        return builder.build();
    }

    /**
     * Posting under notificationId replaces any notification already shown with that id.
     */
    public static void notify(Context context, int notificationId) {
    	((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, getNotification(context, getNotificationText(context, notificationId)));
    }

    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager nManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancel(notificationId);
    }
    
}
