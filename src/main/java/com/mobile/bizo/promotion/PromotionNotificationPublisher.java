/*
 * Broadcast receiver that shows the scheduled promotion notification at most once per promotion.
 * It reads the helper, promotion and notification data from the AppLibraryApp and stops with a log
 * line at the first failed check. It marks the promotion as shown only after showing it, so later
 * broadcasts stop at the already-shown check.
 */
package com.mobile.bizo.promotion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.Log;

import java.util.Date;

/**
 * Simple receiver for scheduled promotion notification logic (should be registered in AndroidManifest.xml if used)
 */
public class PromotionNotificationPublisher extends BroadcastReceiver {
	private static final String TAG = "PromotionNotificationPublisher";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The application must be an AppLibraryApp, or this cast throws.
		AppLibraryApp appLibraryApp = (AppLibraryApp) context.getApplicationContext();
		PromotionContentHelper helper = appLibraryApp.getPromotionContentHelper();
		if(helper == null) {
			Log.i(TAG, "promotion helper null, aborting");
			return;
		}
		
		PromotionData promotion = appLibraryApp.getPromotionData();
		PromotionContentHelper.PromotionNotificationData notificationData = appLibraryApp.getPromotionNotificationData();
		
		// abort if notification disabled
		if(!appLibraryApp.canShowPromotionNotification()) {
			Log.i(TAG, "promotion notification disabled, aborting");
			return;
		} else if(promotion == null || notificationData == null) {
			Log.i(TAG, "promotion data not found, aborting");
			return;
		} else if(helper.getNotificationShowed(context, promotion)) {
			Log.i(TAG, "notification already showed, aborting");
			return;
		} else if(!promotion.isActiveNow()) {
			Log.i(TAG, "promotion is not active, aborting");
			return;
		} else {
			// last stored true time
			Date trueTime = helper.loadLastTrueTime(context);
			// isActiveNow depends on the device clock, so this second check compares the end date
			// with the time that helper.loadLastTrueTime returns.
			if(trueTime.after(promotion.getEndDate())) {
				Log.i(TAG, "promotion ended, aborting");
				return;
			}
			// showing the notification is valid
			helper.showPromotionNotification(context, promotion, notificationData);
			helper.setNotificationShowed(context, promotion, true);
		}
	}
}
