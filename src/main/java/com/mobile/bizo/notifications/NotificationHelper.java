/*
 * Posts a system notification for an incoming Firebase Cloud Messaging message.
 * showFirebaseNotification puts the message's data pairs on the app's launch intent, resolves a
 * channel with getOrCreateChannel, downloads the optional image with downloadImage on the calling
 * thread, and picks a small icon with getSmallIcon before posting. Channel and icon resolution
 * each try the message's own value first, then a default from manifest meta-data, then a fallback.
 */
package com.mobile.bizo.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.BitmapHelper;
import com.mobile.bizo.common.NetHelper;
import com.mobile.bizo.common.Util;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public class NotificationHelper {

	/**
	 * The message's notification payload supplies title, body, icon name, channel id and image
	 * URL, while its data map becomes intent extras.
	 */
	public static void showFirebaseNotification(Context context, int notificationId, RemoteMessage remoteMessage) {
		RemoteMessage.Notification notification = remoteMessage.getNotification();
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (remoteMessage.getData() != null) {
			for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
				intent.putExtra(entry.getKey(), entry.getValue());
			}
		}
		// A request code taken from the current time with FLAG_ONE_SHOT gives each notification
		// its own pending intent, which can fire only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | Util.getPendingIntentMutabilityFlag(true));

		// Returns null before API 26, or when the app targets below it; NotificationCompat ignores
		// the channel there.
		String channelId = getOrCreateChannel(context, notification.getChannelId());
		Bitmap bigPicture = downloadImage(context, notification.getImageUrl());
		String body = notification.getBody();

		// With an image, the big-picture style is used and the large icon is hidden when expanded;
		// without one, the body is shown as expandable big text.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(getSmallIcon(context, notification.getIcon()))
				.setContentTitle(notification.getTitle())
				.setContentText(body)
				.setLargeIcon(bigPicture)
				.setStyle(bigPicture != null
						? new NotificationCompat.BigPictureStyle().bigPicture(bigPicture).bigLargeIcon(null)
						: new NotificationCompat.BigTextStyle().bigText(body))
				.setAutoCancel(true)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setContentIntent(pendingIntent);

		// The channel resolved above is created here with the fallback label only if it does not
		// exist yet. Pre-O this block is skipped.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(channelId) == null){
			// String id, CharSequence name, int importance
			NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.fcm_fallback_notification_channel_label), NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);
		}

		// A time-based tag with the caller's id keeps a new message from replacing an earlier one
		// still on screen.
		notificationManager.notify(String.valueOf(System.currentTimeMillis()), notificationId, builder.build());
	}

	/**
	 * Tries the named drawable, then a mipmap of the same name, then the manifest's default
	 * notification icon, then the app icon, then the system default; each candidate is checked by
	 * loading it. Example: "ic_stat" present only as a mipmap is found by the second lookup.
	 */
	private static int getSmallIcon(Context context, String icon) {
		Resources resources = context.getResources();
		String packageName = context.getPackageName();

		// Icon resource defined by the developer
		Bundle metaData = new Bundle();
		try {
			metaData = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// metaData is null when the manifest declares no meta-data, so an empty Bundle makes
		// getInt fall back to 0.
		if (metaData == null) metaData = new Bundle();

		if (!TextUtils.isEmpty(icon)) {
			int iconId = resources.getIdentifier(icon, "drawable", packageName);
			if (iconId != 0 && isValidIcon(resources, iconId)) {
				return iconId;
			}

			iconId = resources.getIdentifier(icon, "mipmap", packageName);
			if (iconId != 0 && isValidIcon(resources, iconId)) {
				return iconId;
			}
		}

		int iconId = metaData.getInt("com.google.firebase.messaging.default_notification_icon", 0);
		if (iconId == 0 || !isValidIcon(resources, iconId)) {
			try {
				iconId = context.getPackageManager().getApplicationInfo(packageName, 0).icon;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		if (iconId == 0 || !isValidIcon(resources, iconId)) {
			return android.R.drawable.sym_def_app_icon;
		}

		return iconId;
	}

	/**
	 * Loading the drawable is the check; a NotFoundException marks the id as unusable.
	 */
	private static boolean isValidIcon(Resources resources, int iconId) {
		try {
			resources.getDrawable(iconId);
			return true;
		} catch (Resources.NotFoundException e) {
			return false;
		}
	}

	/**
	 * Returns the message's channel if it already exists, else the manifest default channel if it
	 * exists, else a fallback channel created on first use. Null means channels do not apply here,
	 * or the package lookup failed.
	 */
	private static String getOrCreateChannel(Context context, String channelId) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;
		
		Bundle metaData = new Bundle();
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.targetSdkVersion < Build.VERSION_CODES.O) return null;
			if (info.metaData != null) metaData = info.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}

		NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
		if (!TextUtils.isEmpty(channelId) && notificationManager.getNotificationChannel(channelId) != null) return channelId;
		
		String defaultChannelId = metaData.getString("com.google.firebase.messaging.default_notification_channel_id");
		if (!TextUtils.isEmpty(defaultChannelId) && notificationManager.getNotificationChannel(defaultChannelId) != null) return defaultChannelId;
		
		String fallbackChannelId = "fcm_fallback_notification_channel";
		if (notificationManager.getNotificationChannel(fallbackChannelId) == null) {
			// The label resource is found by name at runtime.
			int labelResId = context.getResources().getIdentifier("fcm_fallback_notification_channel_label", "string", context.getPackageName());
			NotificationChannel channel = new NotificationChannel(fallbackChannelId, context.getString(labelResId), NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);
		}
		return fallbackChannelId;
	}

	/**
	 * Returns null for a missing URL, a failed download or a file that does not decode as an
	 * image; the file goes to the cache directory under a random UUID name.
	 */
	private static Bitmap downloadImage(Context context, Uri imageUrl) {
		if(imageUrl == null) {
			return null;
		}

		File tmpFile = new File(context.getCacheDir(), UUID.randomUUID().toString());
		try {
			NetHelper.download(context, imageUrl, tmpFile);
		} catch (IOException e) {
			return null;
		}

		// Decode bounds only
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Bounds-only decoding reads the dimensions without allocating pixels; outWidth and
		// outHeight stay non-positive when the file is not an image.
		BitmapFactory.decodeFile(tmpFile.getAbsolutePath(), options);

		// Has bounds
		if(options.outWidth > 0 && options.outHeight > 0) {
			options.inJustDecodeBounds = false;
			// BitmapHelper picks the sample size from the image dimensions and a limit of 512 *
			// 1024, so a large image is decoded downscaled.
			options.inSampleSize = BitmapHelper.MaxSizeDownsampler.getMaxSizeSampleSize(options.outWidth, options.outHeight, 512 * 1024L);
			return BitmapFactory.decodeFile(tmpFile.getAbsolutePath(), options);
		}

		return null;
	}
}
