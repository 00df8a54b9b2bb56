package com.mobile.bizo.rating;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

/**
 * Review info is fetched ahead with prepareAsync and consumed by a single launchRating.
 */
public class InAppRatingManager {
	protected static final String PREFERENCES_NAME = "inapprating_preferences";
	protected static final String RATING_LAST_SHOWN_TIME_KEY = "inapprating_last_shown_time";
	
	/**
	 * Guards reviewInfo between the completion listener and launchRating.
	 */
	protected final Object reviewInfoLock = new Object();
	protected ReviewInfo reviewInfo;
	
	// You can start preparing rating as soon as possible, for example after some short app using
	public void prepareAsync(final Context context) {
		ReviewManager reviewManager = ReviewManagerFactory.create(context);
		Task<ReviewInfo> request = reviewManager.requestReviewFlow();
		// Store the review info on success, clear it on failure
		request.addOnCompleteListener(task -> {
			synchronized(reviewInfoLock) {
				// We can get the ReviewInfo object
				if (task.isSuccessful()) {
					// Overwrites any earlier result, so the latest request wins.
					reviewInfo = task.getResult();
				} else {
					// There was some problem
					reviewInfo = null;
				}
			}
		});
	}
	
	public boolean isPrepared() {
		// True only between a successful prepareAsync and the next launchRating.
		return reviewInfo != null;
	}
	
	public void launchRating(Activity activity) {
		synchronized(reviewInfoLock) {
			if(isPrepared()) {
				ReviewManager reviewManager = ReviewManagerFactory.create(activity);
				Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
				flow.addOnCompleteListener(task -> {
					// The flow has finished. The API does not indicate whether the user
					// reviewed or not, or even whether the review dialog was shown. Thus, no
					// matter the result, we continue our app flow.
				});
				
				// Cleared after one launch, so each further rating needs a new prepareAsync.
				reviewInfo = null;
				// Recorded when the launch is requested, whether or not the dialog actually
				// appeared.
				updateRateLastShownTime(activity);
			}
		}
	}

	/** Get shared preferences used for saving info about rating */
	protected SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/** Get last time when rating was shown (in milliseconds), -1 if rating never shown before */
	protected long getRateLastShownTime(Context context) {
		return getPreferences(context).getLong(RATING_LAST_SHOWN_TIME_KEY, -1L);
	}
	
	/** Update time when rating was shown to current time */
	protected void updateRateLastShownTime(Context context) {
		SharedPreferences preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(RATING_LAST_SHOWN_TIME_KEY, System.currentTimeMillis());
		// commit writes synchronously and blocks the caller until the value is stored.
		editor.commit();
	}
}
