/*
 * Handles downloaded promotion content: it turns stored config rows into one PromotionData, keeps
 * per-helper state in private SharedPreferences, schedules an alarm that broadcasts to
 * PromotionNotificationPublisher, and builds the notification itself. Both constructors install a
 * wrapping listener, so when downloaded content is persisted the promotion path runs: it checks
 * the shown flag for the current promotion's start date, saves the current time, and schedules the
 * alarm. The shown flag and last-true time live in a preferences file named after the helper id,
 * so separate helpers do not share them. showPromotionNotification is called separately with
 * caller-supplied icons, title fallback and click intent.
 */
package com.mobile.bizo.promotion;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.content.ContentDataListener;
import com.mobile.bizo.content.ContentHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PromotionContentHelper extends ContentHelper implements Parcelable {
	private static final long serialVersionUID = 1L;
	private static final String NOTIFICATION_CHANNEL_ID = "Promotion";
	
	/**
	 * Combined with the promotion's start date string, so each start date gets its own shown flag;
	 * two promotions with the same start string share one flag.
	 */
	protected static final String NOTIFICATION_SHOWED_PREFIX_KEY = "notificationShowed_";
	/**
	 * Holds a millisecond timestamp written by saveLastTrueTime and read by loadLastTrueTime.
	 */
	protected static final String LAST_TRUE_TIME_KEY = "LTT";
	
	/**
	 * These labels are the keys looked up in each downloaded row; "title" and "text" also act as
	 * prefixes in createLanguageMap.
	 */
	public static final String SKU_LABEL = "sku";
	public static final String START_LABEL = "start";
	public static final String END_LABEL = "end";
	public static final String TIMEZONE_LABEL = "timezone";
	public static final String ENTRY_TITLE_LABEL = "title";
	public static final String ENTRY_TEXT_LABEL = "text";
	public static final String HASH_LABEL = "hash";

	/**
	 * showPromotionNotification changes clickIntent in place (action, category, flags), and
	 * notificationId serves as both the PendingIntent request code and the notification id.
	 */
	public static class PromotionNotificationData {
		public final Intent clickIntent;
		public final int iconResId;
		public final int silhouetteIconResId;
		public final int defaultTitleResId;
		public final int notificationId;
		
		public PromotionNotificationData(Intent clickIntent, int iconResId, int silhouetteIconResId, int defaultTitleResId, int notificationId) {
			this.clickIntent = clickIntent;
			this.iconResId = iconResId;
			this.silhouetteIconResId = silhouetteIconResId;
			this.defaultTitleResId = defaultTitleResId;
			this.notificationId = notificationId;
		}
	}

	/**
	 * Default behaviour: obtained entries pass through unchanged, and persisting schedules the
	 * promotion alarm unless it was already shown.
	 */
	public static class PromotionContentDataListener implements ContentDataListener {
		public PromotionContentDataListener(){}
		
		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Nothing is written because the listener holds no fields; the Parcel constructor reads
		 * nothing, which keeps the two matched.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
		}
		public static final Parcelable.Creator<PromotionContentDataListener> CREATOR = new Parcelable.Creator<PromotionContentDataListener>() {
			public PromotionContentDataListener createFromParcel(Parcel in) {
				return new PromotionContentDataListener(in);
			}

			public PromotionContentDataListener[] newArray(int size) {
				return new PromotionContentDataListener[size];
			}
		};
		
		public PromotionContentDataListener(Parcel parcel) {
		}
		
		@Override
		public List<Map<String, String>> onContentObtained(Context context, ConfigDataManager configDataManager, List<Map<String, String>> newEntries) {
			return newEntries;
		}

		@Override
		public void onContentPersisted(Context context, ConfigDataManager configDataManager, List<Map<String, String>> persistedEntries) {
			PromotionContentHelper pch = ((AppLibraryApp) context.getApplicationContext()).getPromotionContentHelper();
			PromotionData data = ((AppLibraryApp) context.getApplicationContext()).getPromotionData();
			// Skipping when the shown flag is set keeps a re-download of an already announced
			// promotion from scheduling it again.
			if(pch != null && data != null && !pch.getNotificationShowed(context, data)){
				// The time is saved before the alarm is scheduled, so it records when scheduling
				// was triggered.
				pch.saveLastTrueTime(context);
				pch.schedulePromotionNotification(context, data);
			}
		}

		@Override
		public void onConfigDownloadingFailed(Context context, ConfigDataManager configDataManager) {
		}
	}
	
	public PromotionContentHelper(int id) {
		super(id, new PromotionManagerFactory());
		
		// Null installs the wrapper with no parent, so only the default promotion behaviour runs.
		setContentDataListener(null);
	}
	
	public PromotionContentHelper(Parcel parcel) {
		// Installs the same parentless wrapper as the id constructor, so an unparcelled helper
		// still schedules notifications when content is persisted.
		super(parcel);
		setContentDataListener(null);
	}

	public static final Parcelable.Creator<PromotionContentHelper> CREATOR = new Parcelable.Creator<PromotionContentHelper>() {
		public PromotionContentHelper createFromParcel(Parcel in) {
			return new PromotionContentHelper(in);
		}

		public PromotionContentHelper[] newArray(int size) {
			return new PromotionContentHelper[size];
		}
	};
	
	@Override
	public void setContentDataListener(final ContentDataListener parentListener) {
		// The new wrapper holds only the given parent: for obtained entries a non-null parent's
		// result replaces the default pass-through; for persist and failure events the parent runs
		// first and the promotion handling after it.
		super.setContentDataListener(new PromotionContentDataListener() {
			@Override
			public List<Map<String, String>> onContentObtained(Context context, ConfigDataManager configDataManager, List<Map<String, String>> newEntries) {
				if (parentListener != null) {
					return parentListener.onContentObtained(context, configDataManager, newEntries);
				}
				
				return super.onContentObtained(context, configDataManager, newEntries);
			}
			
			@Override
			public void onContentPersisted(Context context, ConfigDataManager configDataManager, List<Map<String, String>> persistedEntries) {
				if (parentListener != null) {
					parentListener.onContentPersisted(context, configDataManager, persistedEntries);
				}
				
				super.onContentPersisted(context, configDataManager, persistedEntries);
			}
			
			@Override
			public void onConfigDownloadingFailed(Context context, ConfigDataManager configDataManager) {
				if (parentListener != null) {
					parentListener.onConfigDownloadingFailed(context, configDataManager);
				}
				
				super.onConfigDownloadingFailed(context, configDataManager);
			}
		});
	}
	
	private SharedPreferences getSharedPreferences(Context context) {
		// For example id 3 reads and writes the file "contentPreferences_3".
		return context.getSharedPreferences("contentPreferences_" + id, Context.MODE_PRIVATE);
	}
	
	@Override
	public Long getBlockDownloadingAppInactiveTimeMs() {
		return null;
	}

	@Override
	protected Class<? extends ListenableWorker> getContentDownloadingJobService() {
		return PromotionDownloadingService.class;
	}
	
	@Override
	protected String getContentDownloadingJobTag() {
		return "PromotionContentHelper";
	}
	
	public void saveLastTrueTime(Context context){
		long time = System.currentTimeMillis();
		// commit writes synchronously, so the value is stored before this method returns.
		getSharedPreferences(context).edit().putLong(LAST_TRUE_TIME_KEY, time).commit();
	}
	
	public Date loadLastTrueTime(Context context){
		// Returns the epoch (Date of 0 ms) when no time was ever saved.
		long time = getSharedPreferences(context).getLong(LAST_TRUE_TIME_KEY, 0L);
		return new Date(time);
	}
	
	public void setNotificationShowed(Context context, PromotionData currentData, boolean showed){
		getSharedPreferences(context).edit().putBoolean(NOTIFICATION_SHOWED_PREFIX_KEY+currentData.getStartDateStr(), showed).commit();
	}
	
	public boolean getNotificationShowed(Context context, PromotionData currentData){
		// Defaults to false, so a promotion with no stored flag counts as not shown.
		return getSharedPreferences(context).getBoolean(NOTIFICATION_SHOWED_PREFIX_KEY+currentData.getStartDateStr(), false);
	}
	
	public PromotionData parseDataFromConfig(Application context){
		List<PromotionData> promotions = new ArrayList<PromotionData>();
		ConfigDataManager dataManager = getContentDataManager(context);
		// Rows come from what the data manager has persisted, not from a fresh download.
		List<Map<String, String>> promotionMaps = dataManager.fromSharedPreferences();
		
		for(Map<String, String> entry : promotionMaps){
			try {
				String start = entry.get(START_LABEL);
				String end = entry.get(END_LABEL);
				String timezone = entry.get(TIMEZONE_LABEL);
				String sku = entry.get(SKU_LABEL);
				String hash = entry.get(HASH_LABEL);
				
				String title = entry.get(ENTRY_TITLE_LABEL);
				Map<String, String> titleMap = createLanguageMap(ENTRY_TITLE_LABEL, entry);
				String text = entry.get(ENTRY_TEXT_LABEL);
				Map<String, String> textMap = createLanguageMap(ENTRY_TEXT_LABEL, entry);

				PromotionData pd = new PromotionData(start, end, timezone, sku, title, titleMap, text, textMap, hash);
				// Rows that fail validation are dropped quietly; rows that throw are logged and
				// dropped.
				if (pd.isValid()) {
					promotions.add(pd);
				}
			} catch (Throwable e) {
				// Just skip faulty entries, but if all entries are faulty return null
				Log.e("PromotionContentHelper", "Failed to create downloaded promotion data", e);
			}
		}
		// Only the first valid row in list order is used; any later valid rows are ignored.
		return promotions.isEmpty() ? null : promotions.get(0);
	}

	/** Creates strings map for given prefix (ex. "title") and content row from downloaded config.
	 * Prefix is used in this case to create list of languages map. 
	 *  */
	private Map<String, String> createLanguageMap(String prefix, Map<String, String> content) {
		Map<String, String> resultMap = new HashMap<>();
		for (Map.Entry<String, String> e : content.entrySet()) {
			// Plain prefix match: the key "title" itself maps to the empty key, and a key such as
			// "titleXX" maps to "XX"; any other key starting with the prefix is also taken.
			if (e.getKey().startsWith(prefix)) {
				resultMap.put(e.getKey().substring(prefix.length()), e.getValue());
			}
		}
		return resultMap;
	}
	
	public void schedulePromotionNotification(Context context, PromotionData data) {
		int flags;
		// Mutability flag is set explicitly through the helper method.
		flags = PendingIntent.FLAG_UPDATE_CURRENT | Util.getPendingIntentMutabilityFlag(true);

		// The intent carries no promotion data, so the receiver must obtain it on its own when the
		// alarm fires.
		Intent intent = new Intent(context, PromotionNotificationPublisher.class);
		// Fixed request code for the promotion notification alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 4238, intent, flags);

		// 5 minutes after the promotion start, measured from now
		long timeDelta = data.getStartDate().getTime() - System.currentTimeMillis() + 5 * 60 * 1000;
		// Make sure it's at least 5 seconds in the future
		long timeout = System.currentTimeMillis() + Math.max(5 * 1000, timeDelta);
		
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device; since API 19 set() is inexact, so
		// delivery may come later than the computed time.
		alarmMgr.set(AlarmManager.RTC_WAKEUP, timeout, pendingIntent);
	}
	
	public void showPromotionNotification(Context context, PromotionData data, PromotionNotificationData notificationData) {
	    Intent notificationIntent = notificationData.clickIntent;
	    notificationIntent.setAction(Intent.ACTION_MAIN);
	    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    // Start the activity in a fresh task
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		int flags;
	    // Mutability flag is set explicitly through the helper method.
	    flags = PendingIntent.FLAG_UPDATE_CURRENT | Util.getPendingIntentMutabilityFlag(true);
	    // Using notificationId as request code keeps separate PendingIntents for different
	    // notifications, while FLAG_UPDATE_CURRENT refreshes the intent of an existing one.
	    PendingIntent contentIntent = PendingIntent.getActivity(context,
	    		notificationData.notificationId,
	            notificationIntent,
	            flags);

	    String title = data.getTitle(context);
		if (TextUtils.isEmpty(title)) {
			// If custom title for this language is empty use default one
			title = context.getString(notificationData.defaultTitleResId);
		}
	    
		// True only below API 21, where the full colored icon serves as the small icon; from API
		// 21 the silhouette is used instead.
		boolean coloredIconSupported = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP;
		// The builder gets no channel here; on API 26 and above the channel is set further down,
		// before build.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context).setSmallIcon(
				coloredIconSupported ? notificationData.iconResId : notificationData.silhouetteIconResId)
				.setContentTitle(title)
				.setContentText(data.getText(context)).setContentIntent(contentIntent)
				// removes notification after click
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_SOUND);
		// set large icon only from Lollipop on, where the small icon is a silhouette
		if (!coloredIconSupported) {
			notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), notificationData.iconResId));
		}
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Calling this on every show is harmless for an existing channel, since the platform only
		// updates the name and description of a channel that already exists and keeps its
		// importance.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the NotificationChannel, but only on API 26+ because
			// the NotificationChannel class is new and not in the support library
			String name = NOTIFICATION_CHANNEL_ID;
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
			notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
			notificationManager.createNotificationChannel(channel);
		}
		// Reusing the same notificationId replaces a promotion notification that is still showing
		// instead of adding a second one.
		notificationManager.notify(notificationData.notificationId, notificationBuilder.build());
	}
}
