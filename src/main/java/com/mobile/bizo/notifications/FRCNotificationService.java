/*
 * Schedules a periodic background job that runs when a network is available, fetches Firebase
 * Remote Config, reads the JSON value stored under a label passed in the job's input, and posts a
 * local notification if that JSON's numeric id is above the last one posted. start enqueues the
 * work, and startWork completes a settable future from inside the asynchronous fetch callback.
 * parseNotificationData turns the JSON into NotificationData, canShowNotification compares ids,
 * and showNotification posts. The posted id is then written to private shared preferences, so
 * later runs skip ids that are not greater. Subclasses can override the protected hooks for
 * notification id, channel name and small icon.
 */
package com.mobile.bizo.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mobile.bizo.common.LocaleHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class FRCNotificationService extends ListenableWorker {
	public static final String TAG = "FRCNotificationService";	
	
	/**
	 * Input-data key for the Remote Config parameter name; start writes it after copying extras,
	 * so it overrides an extras entry with the same key.
	 */
	public static final String NOTIFICATION_PARAM_LABEL_KEY = "notificationParamLabel";
	
	protected static final String PREFERENCES_NAME = "FRCNotificationPreferences";
	/**
	 * Preference key for the id of the last posted notification; it reads as 0 when absent, so on
	 * a fresh install only ids of 1 and up are shown.
	 */
	protected static final String LAST_SHOWED_ID_KEY = "lastShowedId";	
	
	protected Data inputData;
	
	/**
	 * Returns false only when WorkManager throws IllegalStateException on enqueue; the same tag
	 * names both the unique work and the tag added to the request.
	 */
	public static boolean start(Context context, Class<? extends ListenableWorker> cls, long intervalTime, TimeUnit timeUnit, String notificationParamLabel, String tag, Data extras) {
		Data.Builder builder = new Data.Builder();
		if(extras != null) {
			builder.putAll(extras);
		}
		builder.putString(NOTIFICATION_PARAM_LABEL_KEY, notificationParamLabel);
		Data data = builder.build();

		// A connected network is required because each run fetches Remote Config.
		Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

		PeriodicWorkRequest.Builder workRequestBuilder = new PeriodicWorkRequest.Builder(cls, intervalTime, timeUnit).setInputData(data).addTag(tag).setConstraints(constraints);
		
		PeriodicWorkRequest workRequest = workRequestBuilder.build();

		try {
			// REPLACE means calling start again with the same tag cancels the earlier schedule and
			// enqueues this request with its new input data.
			WorkManager.getInstance(context).enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.REPLACE, workRequest);
			return true;
		} catch (IllegalStateException e) {
			Log.e(TAG, "start failed", e);
			return false;
		}
	}
	
	public FRCNotificationService(Context context, WorkerParameters params) {
		super(context, params);
		inputData = params.getInputData();
	}
		
	@Override
	public ListenableFuture<Result> startWork() {
		final Context context = getApplicationContext();
		final SettableFuture<Result> future = SettableFuture.create();
		
		String notificationParamLabel = null;
		if(inputData != null) {
			notificationParamLabel = inputData.getString(NOTIFICATION_PARAM_LABEL_KEY);
		}
		if (TextUtils.isEmpty(notificationParamLabel)) {
			Log.e(TAG, "No label in job's extras, aborting");
			future.set(Result.failure());
			return future;
		}
		
		// Final copy so the anonymous callback can capture the label.
		final String notificationParamLabel_ = notificationParamLabel;

		FirebaseRemoteConfig firebaseConfig = FirebaseRemoteConfig.getInstance();
		
		firebaseConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {	
			@Override
			public void onComplete(Task<Boolean> task) {
				// The callback ignores whether the fetch succeeded and reads whatever value is
				// currently active.
				String json = FirebaseRemoteConfig.getInstance().getString(notificationParamLabel_);
				if (TextUtils.isEmpty(json)) {
					future.set(Result.success());
					return;
				}

				NotificationData data = parseNotificationData(json);
				if (data == null) {
					future.set(Result.success());
					return;
				}

				if (!canShowNotification(context, data)) {
					future.set(Result.success());
					return;
				}

				showNotification(context, data);
				// The id is stored only after the notification has been posted.
				setLastShowedId(context, data.id);
				future.set(Result.success());
			}
		});

		return future;
	}
	
	/**
	 * Keys are lowercased and any exception (bad JSON, missing or non-numeric id, empty title or
	 * body) yields null. Example:
	 * {"ID":"5","Title":"Hi","Body":"B","titlede":"Hallo","data_screen":"shop"} gives id 5, titles
	 * {"":"Hi","de":"Hallo"} and extraData {"screen":"shop"}.
	 */
	protected NotificationData parseNotificationData(String json) {
		try {
			JSONObject configJson = new JSONObject(json);
			Map<String, String> values = new HashMap<>();

			for (Iterator<String> iter = configJson.keys(); iter.hasNext(); ) {
				String key = iter.next();
				try {
					// A key whose value getString rejects is skipped rather than failing the whole
					// parse.
					values.put(key.toLowerCase(), configJson.getString(key));
				} catch (JSONException e) {
				}
			}

			// A missing id makes parseInt receive null and throw, which the outer catch turns into
			// a null result.
			int id = Integer.parseInt(values.get("id"));
			String title = values.get("title");
			String body = values.get("body");

			Map<String, String> titles = createLanguageMap("title", values);
			Map<String, String> bodies = createLanguageMap("body", values);
			// The plain "title" and "body" keys also match their own prefixes, so they land in the
			// language maps under the empty suffix.
			Map<String, String> extraData = createLanguageMap("data_", values);

			if (TextUtils.isEmpty(title)) throw new RuntimeException("Empty title");
			if (TextUtils.isEmpty(body)) throw new RuntimeException("Empty body");

			return new NotificationData(id, title, body, titles, bodies, extraData);
		} catch (Exception e) {
			Log.e(TAG, "Failed to parse notification data", e);
		}
		return null;
	}

	protected boolean canShowNotification(Context context, NotificationData data) {
		// Strict comparison: with 5 stored, id 5 is rejected and id 6 accepted.
		return data.id > getLastShowedId(context);
	}

	/**
	 * The channel id is the notification id as text, "398" unless overridden.
	 */
	protected String getNotificationChannelId() {
		return String.valueOf(getNotificationId());
	}

	protected Intent getNotificationClickIntent(Context context, NotificationData data) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

		if (data.extraData != null) {
			// Extra data from the config is copied onto the launch intent so the opened activity
			// can read it.
			for (Map.Entry<String, String> extra : data.extraData.entrySet()) {
				intent.putExtra(extra.getKey(), extra.getValue());
			}
		}

		return intent;
	}

	protected void showNotification(Context context, NotificationData data) {
		Intent clickIntent = getNotificationClickIntent(context, data);
		// With a fixed request code 0 and FLAG_UPDATE_CURRENT, a newer notification's extras
		// replace those in the pending intent of an earlier one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | Util.getPendingIntentMutabilityFlag(true));

		int appIcon = context.getApplicationInfo().icon;
		// Before Lollipop the app icon is used as the small icon and no large icon is set.
		boolean oldVersion = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

		String channelId = getNotificationChannelId();

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(oldVersion ? appIcon : getNotificationSmallIconResId())
				.setContentTitle(data.getTitle())
				.setContentText(data.getBody())
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		
		if(!oldVersion) {
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), appIcon));
		}

		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// The channel is created on every post from API 26 on; the platform accepts re-creating an
		// existing channel id.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;		
			NotificationChannel channel = new NotificationChannel(channelId, getNotificationChannelName(), importance);
			nm.createNotificationChannel(channel);
		}

		// A time-based tag with the fixed id keeps each post from replacing an earlier
		// notification that is still shown.
		nm.notify(String.valueOf(System.currentTimeMillis()), getNotificationId(), builder.build());
	}

	protected SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public int getLastShowedId(Context context) {
		SharedPreferences settings = getSharedPreferences(context);
		return settings.getInt(LAST_SHOWED_ID_KEY, 0);
	}

	public void setLastShowedId(Context context, int lastShowedId) {
		SharedPreferences settings = getSharedPreferences(context);
		// commit writes synchronously, so the id is stored before the worker's future is
		// completed.
		settings.edit().putInt(LAST_SHOWED_ID_KEY, lastShowedId).commit();
	}

	/**
	 * Copies entries whose key starts with keyStart, keyed by the lowercased remainder;
	 * "data_screen" with prefix "data_" becomes "screen", and a key equal to the prefix becomes
	 * "".
	 */
	private static Map<String, String> createLanguageMap(String keyStart, Map<String, String> values) {
		Map<String, String> result = new HashMap<>();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (entry.getKey().startsWith(keyStart)) {
				result.put(entry.getKey().substring(keyStart.length()).toLowerCase(), entry.getValue());
			}
		}
		return result;
	}

	protected int getNotificationId() {
		return 398;
	}

	protected String getNotificationChannelName() {
		return "Other";
	}

	protected int getNotificationSmallIconResId() {
		return 0;
	}

	/**
	 * Holds one parsed notification: id and extraData are read directly, while title and body go
	 * through the per-language lookup.
	 */
	protected static class NotificationData {
		public final int id;
		private final String title;
		private final String body;
		private Map<String, String> titlePerLanguage;
		private Map<String, String> bodyPerLanguage;
		public final Map<String, String> extraData;

		public NotificationData(int id, String title, String body, Map<String, String> titlePerLanguage, Map<String, String> bodyPerLanguage, Map<String, String> extraData) {
			this.id = id;
			this.title = title;
			this.body = body;
			this.titlePerLanguage = titlePerLanguage;
			this.bodyPerLanguage = bodyPerLanguage;
			this.extraData = extraData;
		}

		/**
		 * Looks up the current language first, then the "" entry that the plain title or body key
		 * fills, then the default passed in.
		 */
		private String getLocalizedString(Map<String, String> map, String defaultString) {
			String text = map.get(LocaleHelper.getCurrentLanguage());
			if (text == null) {
				text = map.get("");
			}
			if (text == null) {
				text = defaultString;
			}
			return text;
		}

		public String getTitle() {
			return getLocalizedString(titlePerLanguage, title);
		}

		public String getBody() {
			return getLocalizedString(bodyPerLanguage, body);
		}
	}
}
