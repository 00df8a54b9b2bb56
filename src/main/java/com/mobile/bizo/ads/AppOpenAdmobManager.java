package com.mobile.bizo.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;

import java.util.Date;

/**
 * Shows an app open ad when the process returns to the foreground, using whichever activity was
 * last started or resumed as the host.
 */
public class AppOpenAdmobManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    protected final static String LOG_TAG = "AppOpenAdmobManager";

    protected static final int EXPIRE_HOURS = 4;

    protected static final float DEFAULT_MIN_SHOW_GAP_HOURS = 4;

    protected AppOpenAd appOpenAd = null;

    /**
     * Static, so the flag is shared by every instance in the process; it is set when an ad appears
     * and cleared only on dismissal.
     */
    protected static boolean isShowingAd = false;

    /**
     * Keep track of the time an app open ad is loaded to enforce the 4 hours constraint
     */
    protected long loadTime = 0;

    public interface AdAboutToShowCallback {
        /**
         * Custom logic right before the ad is shown.
         * @return True if the ad is allowed to be shown, false otherwise.
         */
        boolean shouldShowAd();
    }

    /**
     * Keep references
     */
    protected AppLibraryApp application;
    protected Activity currentActivity;
    protected String adId;
    protected AppOpenAd.AppOpenAdLoadCallback loadCallback;
    protected boolean isLandscape;
    protected AdAboutToShowCallback adAboutToShowCallback;

    /**
     * The ad is only shown while the current orientation matches isLandscape.
     * @param application
     * @param adId
     * @param isLandscape
     */
    public AppOpenAdmobManager(AppLibraryApp application, String adId, boolean isLandscape) {
        this.application = application;
        this.adId = adId;
        this.isLandscape = isLandscape;

        /**
         * Listen for Activities
         */
        this.application.registerActivityLifecycleCallbacks(this);

        /**
         * Observe the process lifecycle to show the ad when the app comes to foreground
         */
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public void setAdAboutToShowCallback(AdAboutToShowCallback adAboutToShowCallback) {
        this.adAboutToShowCallback = adAboutToShowCallback;
    }

    /**
     * Helpers
     */
    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    private int getAdOrientation() {
        return this.isLandscape ? AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE : AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT;
    }

    /**
     * Ensure the ad was loaded < N hours ago.
     */
    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        // Uses the wall clock, so moving the device clock changes expiry. With loadTime still 0
        // the difference is huge and the check fails.
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    /**
     * Check if ad exists and can be shown.
     */
    public boolean isAdAvailable() {
        // An ad older than EXPIRE_HOURS counts as unavailable even though appOpenAd is still set,
        // so fetchAd will replace it.
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(EXPIRE_HOURS);
    }

    /**
     * Request an ad from Admob.
     */
    public void fetchAd() {
        // Have unused ad, no need to fetch another.
        if (isAdAvailable()) {
            // Skipping here also keeps an in-flight request from being duplicated only once an ad
            // has arrived; repeated calls before then each start a new load.
            return;
        }

        /**
         * Admob callback
         */
        loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {

            @Override
            public void onAdLoaded(AppOpenAd ad) {
                // Called when an app open ad has loaded.
                appOpenAd = ad;
                // Load time is recorded on arrival, not at request time, so the 4 hour window
                // starts when the ad is usable.
                loadTime = (new Date()).getTime();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Handle the error.
                Log.d(LOG_TAG, "Ad failed to load: " + loadAdError.toString());
            }
        };

        AdRequest request = getAdRequest();

        AppOpenAd.load(application, adId, request, getAdOrientation(), loadCallback);
    }

    public boolean showAdIfAvailable(final FullScreenContentCallback callback) {
        return showAdIfAvailable(callback, DEFAULT_MIN_SHOW_GAP_HOURS);
    }

    /**
     * Checks run cheapest and most restrictive first; the go-ahead callback is consulted only
     * after the orientation and gap tests pass, and the ad is fetched only when those pass too.
     */
    public boolean showAdIfAvailable(final FullScreenContentCallback callback, final float minGapHours) {
        // Make sure the ad is in the right orientation
        if (Util.isCurrentOrientationLandscape(application) != isLandscape) {
            return false;
        }

        // Show at most once per minGapHours
        if (getHoursSinceLastShow() < minGapHours) {
            return false;
        }

        // Ask the callback to give the go-ahead
        if (adAboutToShowCallback != null && !adAboutToShowCallback.shouldShowAd()) {
            return false;
        }

        // If an ad is already showing, bail / try again
        if (isShowingAd || !isAdAvailable()) {
            // Refetching here means a caller that was refused for lack of an ad may succeed on a
            // later call.
            fetchAd(); // Go get another
            return false;
        }

        /**
         * Show the ad if there isn't already a app open ad displaying (overlap).
         */
        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Set the reference to null so isAdAvailable() returns false.
                        appOpenAd = null;
                        // Cleared on dismissal; a failure to show drops the ad and leaves the flag
                        // untouched.
                        isShowingAd = false;

                        // The dismissed ad has been consumed, so a new one is requested right away
                        // for the next foreground event.
                        fetchAd();

                        if (callback != null) {
                            callback.onAdDismissedFullScreenContent();
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        appOpenAd = null;
                        fetchAd();
                        if (callback != null) {
                            callback.onAdFailedToShowFullScreenContent(adError);
                        }
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // The last show time is stored only once the ad is actually on screen, so
                        // failed shows do not start the gap.
                        isShowingAd = true;

                        setLastShowTimeToNow();

                        if (callback != null) {
                            callback.onAdShowedFullScreenContent();
                        }
                    }
                };

        appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
        // currentActivity may be null after an activity is destroyed and before another starts.
        appOpenAd.show(currentActivity);
        return true;
    }

    /**
     * LifecycleObserver method that shows the app open ad when the app moves to foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Runs on every process foreground transition, subject to the same orientation, gap and
        // callback checks.
        showAdIfAvailable(null);
    }

    /**
     * ActivityLifecycleCallback methods.
     */
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    public void onActivityStopped(Activity activity) {}

    public void onActivityPaused(Activity activity) {}

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    public void onActivityDestroyed(Activity activity) {
        // Clears the host only when the destroyed activity is the current one.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    /**
     * Request the last time an ad was displayed from the SharedPreferences
     */
    private final static String PREFERENCES = "appOpenAdmob_preferences";
    private final static String LAST_SHOW_TIME = "lastShow";

    protected SharedPreferences getPreferences() {
        return this.application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    protected void setLastShowTimeToNow() {
        // commit writes synchronously so the gap survives an immediate process kill.
        getPreferences().edit().putLong(LAST_SHOW_TIME, System.currentTimeMillis()).commit();
    }

    protected float getHoursSinceLastShow() {
        long lastShowTime = getPreferences().getLong(LAST_SHOW_TIME, 0);
        // Dividing by 1000f keeps fractional seconds; for example 5,400,000 ms gives 5400 s and so
        // 1.5 hours.
        float secondsFromLastShow = (System.currentTimeMillis() - lastShowTime) / 1000f;
        float secondsPerHour = 3600;
        return secondsFromLastShow / secondsPerHour;
    }
}
