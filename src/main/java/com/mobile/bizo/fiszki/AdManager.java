/*
 * Keeps one shared static banner, smart banner and interstitial, all created by init. init must
 * run before any other call, because showing, hiding and isShowAds all use the stored
 * MainActivity. When GDPR applies and personalized ads were not accepted, each request asks for
 * non-personalized ads. Visibility changes and interstitial display are posted to the UI thread,
 * and each show is gated by the current user's access record. The interstitial is reloaded after
 * each dismissal or failed show unless exit-on-dismiss was requested. The post-learn and
 * post-games helpers each show it at most once per calendar day per user, storing the day in the
 * database.
 */
package com.mobile.bizo.fiszki;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout.LayoutParams;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.mobile.bizo.common.AppLibraryActivity;

import java.util.Random;

public class AdManager {
	private static AdView bannerAd;
	private static LayoutParams bannerAdLayoutParams;
	private static AdView smartBannerAd;
	private static LayoutParams smartBannerAdLayoutParams;
	private static InterstitialAd fullscreenAd;

	/**
	 * Stops a second interstitial load from starting while one is pending. It is cleared in both
	 * load callbacks and when load throws.
	 */
	private static boolean fullscreenLoadingInProgress;
	/**
	 * True only from the shown callback until the dismissed or failed-to-show callback.
	 */
	private static boolean fullscreenAdShowed;

	private static MainActivity mainActivity;

	/**
	 * Drives the one-in-five roll in showPostGamesAdIfNecessary.
	 */
	private static Random random = new Random();

	/**
	 * mainActivity must be set first, because createAdRequest reads it and the hide calls inside
	 * the create methods post to its UI thread.
	 */
	public static void init(MainActivity activity, int smartBannerHeight) {
		mainActivity = activity;

		createBannerAd(activity);
		createSmartBannerAd(activity, smartBannerHeight);
		createFullscreenAd(activity);

		fullscreenAdShowed = false;
	}

	private static AdRequest createAdRequest() {
		AdRequest.Builder builder = new AdRequest.Builder();
		// The "npa" = "1" extra is added only when the activity is still alive, GDPR applies and
		// personalized ads were not accepted. Otherwise the request carries no extras.
		if (mainActivity != null && !mainActivity.isFinishing() && AppLibraryActivity.isGDPRRequired(mainActivity) && !AppLibraryActivity.isPersonalizedAdsAccepted(mainActivity)) {
			Bundle bundle = new Bundle();
			bundle.putString("npa", "1");
			builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
		}
		return builder.build();
	}

	private static void createBannerAd(Activity activity) {
		bannerAd = new AdView(activity);
		bannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
		bannerAd.setAdSize(AdSize.BANNER);
		bannerAd.refreshDrawableState();

		// Bottom-centered, wrap-content params that the caller uses when attaching the banner
		// view.
		bannerAdLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

		bannerAd.loadAd(createAdRequest());

		// The banner keeps loading but stays hidden until showBannerAd.
		hideBannerAd();
	}

	private static void createSmartBannerAd(Activity activity, int height) {
		smartBannerAd = new AdView(activity);
		smartBannerAd.setAdUnitId("YOUR_SMART_BANNER_AD_UNIT_ID");
		smartBannerAd.setAdSize(AdSize.SMART_BANNER);
		smartBannerAd.refreshDrawableState();

		// Smart banner sits at the top, with its height fixed to the value passed to init.
		smartBannerAdLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, height, Gravity.TOP | Gravity.CENTER_HORIZONTAL);

		smartBannerAd.loadAd(createAdRequest());

		hideSmartBannerAd();
	}

	private static void createFullscreenAd(final Activity activity) {
		// Skips when a load is pending or an ad is already held, so callers may call it freely
		// without queuing duplicate loads.
		if (!fullscreenLoadingInProgress && !isFullscreenAdReady() && activity != null) {
			fullscreenLoadingInProgress = true;

			try {
				InterstitialAd.load(activity, "YOUR_INTERSTITIAL_AD_UNIT_ID", createAdRequest(), new InterstitialAdLoadCallback() {
					@Override
					public void onAdFailedToLoad(LoadAdError ad) {
						fullscreenAd = null;
						fullscreenLoadingInProgress = false;

						super.onAdFailedToLoad(ad);
					}

					@Override
					public void onAdLoaded(InterstitialAd ad) {
						fullscreenAd = ad;
						fullscreenLoadingInProgress = false;

						super.onAdLoaded(ad);
					}
				});
			} catch (Throwable e) {
				// Without this reset, a synchronous throw from load would leave the flag set and
				// block every later load.
				fullscreenLoadingInProgress = false;
			}
		}
	}

	public static AdView getBannerAd() {
		return bannerAd;
	}

	public static LayoutParams getBannerAdLayoutParams() {
		return bannerAdLayoutParams;
	}

	public static AdView getSmartBannerAd() {
		return smartBannerAd;
	}

	public static LayoutParams getSmartBannerAdLayoutParams() {
		return smartBannerAdLayoutParams;
	}

	public static InterstitialAd getFullscreenAd() {
		return fullscreenAd;
	}

	public static void showBannerAd() {
		if (isShowAds()) {
			setBannerVisibility(bannerAd, true);
		}
	}

	public static void hideBannerAd() {
		setBannerVisibility(bannerAd, false);
	}

	public static void showSmartBannerAd() {
		if (isShowAds()) {
			setBannerVisibility(smartBannerAd, true);
		}
	}

	public static void hideSmartBannerAd() {
		setBannerVisibility(smartBannerAd, false);
	}

	/**
	 * Visibility is changed on the UI thread. GONE rather than INVISIBLE means a hidden banner
	 * takes no layout space.
	 */
	private static void setBannerVisibility(final AdView banner, final boolean visible) {
		mainActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				banner.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}

	private static boolean isFullscreenAdReady() {
		return fullscreenAd != null;
	}

	public static boolean isFullscreenAdShowed() {
		return fullscreenAdShowed;
	}

	/**
	 * Does nothing if no interstitial is loaded yet. It starts no load itself; loads come from
	 * init and from the callbacks below.
	 */
	public static void showFullscreenAd(final Activity activity, final boolean exitOnDismiss) {
		if (isShowAds()) {
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FullScreenContentCallback callback = new FullScreenContentCallback() {
						@Override
						public void onAdDismissedFullScreenContent() {
							fullscreenAdShowed = false;
							// The held ad must be cleared before createFullscreenAd, because that
							// method skips when an ad is already held.
							fullscreenAd = null;

							if (exitOnDismiss) {
								// Ends the process right after dismissal, so no new ad is loaded.
								System.exit(0);
							} else {
								createFullscreenAd(activity);
							}

							super.onAdDismissedFullScreenContent();
						}

						@Override
						public void onAdFailedToShowFullScreenContent(AdError ad) {
							fullscreenAdShowed = false;
							fullscreenAd = null;

							createFullscreenAd(activity);

							super.onAdFailedToShowFullScreenContent(ad);
						}

						@Override
						public void onAdShowedFullScreenContent() {
							fullscreenAdShowed = true;

							super.onAdShowedFullScreenContent();
						}
					};

					// Readiness is checked again on the UI thread, because the ad may have been
					// cleared between posting and running.
					if (isFullscreenAdReady()) {
						fullscreenAd.setFullScreenContentCallback(callback);
						fullscreenAd.show(activity);
					}
				}
			});
		}
	}

	public static void showPostLearnAdIfNecessary(final MainActivity mainActivity) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String lastAdDate = mainActivity.getDBHelper().getDBSelect().getLastLearnAdDate(mainActivity.getCurrentUserID());
				if (showFullscreenAdIfNecessary(mainActivity, lastAdDate)) {
					lastAdDate = CalendarHelper.dateAsString(CalendarHelper.getCurrentDate());
					mainActivity.getDBHelper().getDBSelect().setLastLearnAdDate(mainActivity.getCurrentUserID(), lastAdDate);
				}
			}
		});
	}

	public static void showPostGamesAdIfNecessary(final MainActivity mainActivity) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String lastAdDate = mainActivity.getDBHelper().getDBSelect().getLastGamesAdDate(mainActivity.getCurrentUserID());
				// Only about one call in five (nextFloat below 0.20) goes on to the daily check. A
				// call on a day already recorded shows nothing, whatever the roll.
				if (random.nextFloat() < 0.20f) {
					if (showFullscreenAdIfNecessary(mainActivity, lastAdDate)) {
						lastAdDate = CalendarHelper.dateAsString(CalendarHelper.getCurrentDate());
						mainActivity.getDBHelper().getDBSelect().setLastGamesAdDate(mainActivity.getCurrentUserID(), lastAdDate);
					}
				}
			}
		});
	}

	/**
	 * Returns true when a show was requested, not when the ad actually appeared, because
	 * showFullscreenAd posts the display again. A missing or unparsable lastAdDate leaves sameDay
	 * false, so the ad counts as due.
	 */
	private static boolean showFullscreenAdIfNecessary(Activity activity, String lastAdDate) {
		if (isShowAds()) {
			boolean sameDay = false;
			try {
				sameDay = CalendarHelper.isDatesSame(CalendarHelper.getCurrentDate(), CalendarHelper.dateFromString(lastAdDate));
			} catch (Exception e) {
			}

			if (!sameDay && isFullscreenAdReady()) {
				showFullscreenAd(activity, false);
				return true;
			}
		}
		return false;
	}

	/**
	 * Queries the database for the current user on every call, so access changes take effect
	 * immediately.
	 */
	private static boolean isShowAds() {
		return mainActivity.getDBHelper().getDBSelect().getUserAccess(mainActivity.getCurrentUserID()).isShowAds();
	}
}
