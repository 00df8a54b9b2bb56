/*
 * Loads and shows one AdMob rewarded ad at a time for an activity, and starts a new load after
 * each show ends. The constructor starts the first load; loadAd keeps the ad in the ad field and
 * stamps its load time for the inherited staleness check. The callback field, set by showAd
 * through setAdListener, is shared state: load failures and load-time SDK events go to whichever
 * callback was set last. showAd replaces the content callback set at load with one bound to its
 * own call, and reports rewards through OnUserEarnedRewardListener.
 */
package com.mobile.bizo.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.mediation.MediationAdapter;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.mobile.bizo.common.AppLibraryActivity;

import java.util.Map;

public class AdmobRewardedAdManager extends AbstractAdManager {

	protected Activity activity;
	protected RewardedAd ad;
	protected String adId;
	/**
	 * Last callback given to showAd; the load callbacks read it when they fire, so a later load
	 * failure goes to it even after that show is over.
	 */
	protected AdCallback callback;
	protected Map<Class<? extends MediationAdapter>, Bundle> networkExtrasBundles;
	/**
	 * Allows one load at a time; it is set before the SDK load and cleared by the load's result or
	 * by a thrown error.
	 */
	protected boolean loadingInProgress;

	public AdmobRewardedAdManager(Activity activity, String adId) {
		this(activity, adId, null);
	}

	public AdmobRewardedAdManager(Activity activity, String adId, Map<Class<? extends MediationAdapter>, Bundle> networkExtrasBundles) {
		this.activity = activity;
		this.adId = adId;
		this.networkExtrasBundles = networkExtrasBundles;
		// Loads at once; this class has no preloading switch.
		loadAd();
	}

	@Override
	public boolean isAdReady() {
		return isAdLoaded();
	}

	@Override
	public boolean showFullscreenAd() {
		return showFullscreenAd(null);
	}

	@Override
	public boolean showFullscreenAd(final AdCallback callback) {
		// Disabled ads are reported and stop here, before showAd would store a callback.
		if (!isAdsEnabled()) {
			if (callback != null) {
				callback.onAdsDisabled(this);
			}
			return false;
		}

		// Wraps callback so that each event, onRewardGranted included, is forwarded only when
		// callback is non-null; even a null callback becomes a non-null wrapper in the callback
		// field.
		return showAd(new AdCallback() {

			@Override
			public void onAdOpened(IAdManager adManager) {
				if (callback != null) {
					callback.onAdOpened(adManager);
				}
			}

			@Override
			public void onAdClosed(IAdManager adManager) {
				if (callback != null) {
					callback.onAdClosed(adManager);
				}
			}

			@Override
			public void onAdFailedToLoad(IAdManager adManager) {
				if (callback != null) {
					callback.onAdFailedToLoad(adManager);
				}
			}

			@Override
			public void onTimeoutReached(IAdManager adManager) {
				if (callback != null) {
					callback.onTimeoutReached(adManager);
				}
			}

			@Override
			public void onAdsDisabled(IAdManager adManager) {
				if (callback != null) {
					callback.onAdsDisabled(adManager);
				}
			}

			@Override
			public void onAdClicked(IAdManager adManager) {
				if (callback != null) {
					callback.onAdClicked(adManager);
				}
			}

			@Override
			public void onRewardGranted(IAdManager adManager) {
				if (callback != null) {
					callback.onRewardGranted(adManager);
				}
			}
		});
	}

	/**
	 * Force rewarded ad loading.
	 */
	@Override
	public synchronized boolean loadAd() {
		// One load at a time, none while a fresh ad is held, and none without an activity; a stale
		// ad is replaced.
		if (!loadingInProgress && (!isAdReady() || isAdStale()) && isAdsEnabled() && activity != null) {
			loadingInProgress = true;
			try {
				RewardedAd.load(activity, adId, createAdRequest(), new RewardedAdLoadCallback() {
					@Override
					public void onAdFailedToLoad(LoadAdError e) {
						// Clearing the flag allows a retry; the failure goes to the callback
						// stored by the last showAd, if there is one.
						ad = null;
						loadingInProgress = false;
						if (callback != null) {
							callback.onAdFailedToLoad(AdmobRewardedAdManager.this);
						}

						super.onAdFailedToLoad(e);
					}

					@Override
					public void onAdLoaded(RewardedAd rewardedAd) {
						ad = rewardedAd;
						loadingInProgress = false;
						AdmobRewardedAdManager.this.onAdLoaded();

						// A default content callback that reads the shared callback field when
						// each event fires; it neither clears ad nor reloads, and showAd replaces
						// it before showing.
						ad.setFullScreenContentCallback(new FullScreenContentCallback() {
							@Override
							public void onAdDismissedFullScreenContent() {
								if (callback != null) {
									callback.onAdClosed(AdmobRewardedAdManager.this);
								}
								super.onAdDismissedFullScreenContent();
							}

							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) {
								if (callback != null) {
									callback.onAdClosed(AdmobRewardedAdManager.this);
								}
								super.onAdFailedToShowFullScreenContent(adError);
							}

							@Override
							public void onAdShowedFullScreenContent() {
								if (callback != null) {
									callback.onAdOpened(AdmobRewardedAdManager.this);
								}

								super.onAdShowedFullScreenContent();
							}

							@Override
							public void onAdClicked() {
								if (callback != null) {
									callback.onAdClicked(AdmobRewardedAdManager.this);
								}

								super.onAdClicked();
							}
						});
						super.onAdLoaded(ad);
					}
				});

				// True means the request was started, not that an ad arrived.
				return true;
			} catch (Throwable throwable) {
				loadingInProgress = false;
			}
		}

		return false;
	}

	/**
	 * Copies every extras bundle, then adds npa set to "1" under AdMobAdapter, writing it into the
	 * caller's AdMobAdapter bundle when one was given, under the same conditions as the
	 * interstitial manager.
	 */
	private AdRequest createAdRequest() {
		final AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		if (networkExtrasBundles != null) {

			for (final Map.Entry<Class<? extends MediationAdapter>, Bundle> extraEntry :
					networkExtrasBundles.entrySet()) {
				adRequestBuilder.addNetworkExtrasBundle(extraEntry.getKey(),
						extraEntry.getValue());
			}
		}

		// Requesting personalized or non personalized ads. We also request non-personalized ads when the user is not adult.
		if (activity == null
				|| (AppLibraryActivity.isGDPRRequired(activity) && !AppLibraryActivity.isPersonalizedAdsAccepted(activity))
				|| !AppLibraryActivity.isUserAdult(activity)) {
			Bundle extras = (networkExtrasBundles != null) ? networkExtrasBundles.get(AdMobAdapter.class) : null;
			if (extras == null) {
				extras = new Bundle();
			}
			extras.putString("npa", "1");
			adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}

		return adRequestBuilder.build();
	}

	public boolean isAdLoaded() {
		return ad != null;
	}

	/**
	 * Returns false with no activity, or with no ad loaded after it starts a load. Otherwise it
	 * shows the ad and returns true once show is called, before any SDK event.
	 */
	public boolean showAd(final AdCallback callback) {
		if (activity == null) {
			return false;

		} else {
			// Stored before the load check, so if the load started below fails, onAdFailedToLoad
			// reaches this callback.
			setAdListener(callback);

			if (!isAdLoaded()) {
				// With no ad, a load starts and the caller gets false; any failure comes later
				// through the stored callback.
				loadAd();
				return false;
			}

			// Replaces the load-time content callback with one that clears ad and reloads after
			// dismissal or a show failure, and that notifies the callback passed to this call.
			ad.setFullScreenContentCallback(new FullScreenContentCallback() {
				@Override
				public void onAdDismissedFullScreenContent() {
					// Clearing ad first lets the following loadAd pass its not-ready check.
					ad = null;
					if (callback != null) {
						callback.onAdClosed(AdmobRewardedAdManager.this);
					}

					loadAd();
					super.onAdDismissedFullScreenContent();
				}

				@Override
				public void onAdFailedToShowFullScreenContent(AdError adError) {
					ad = null;
					if (callback != null) {
						callback.onAdClosed(AdmobRewardedAdManager.this);
					}

					loadAd();
					super.onAdFailedToShowFullScreenContent(adError);
				}

				@Override
				public void onAdShowedFullScreenContent() {
					if (callback != null) {
						callback.onAdOpened(AdmobRewardedAdManager.this);
					}

					super.onAdShowedFullScreenContent();
				}

				@Override
				public void onAdClicked() {
					if (callback != null) {
						callback.onAdClicked(AdmobRewardedAdManager.this);
					}

					super.onAdClicked();
				}
			});
			// Only this listener sends onRewardGranted; it is reported apart from onAdClosed.
			ad.show(activity, new OnUserEarnedRewardListener() {
				@Override
				public void onUserEarnedReward(RewardItem rewardItem) {
					if (callback != null) {
						callback.onRewardGranted(AdmobRewardedAdManager.this);
					}
				}
			});
		}

		return true;
	}

	public void setAdListener(final AdCallback callback) {
		this.callback = callback;
	}

	/**
	 * The Context variants ignore the context and call the versions without arguments.
	 */
	public void onPause(Context context) {
		onPause();
	}

	public void onResume(Context context) {
		onResume();
	}

	public void onDestroy(Context context) {
		onDestroy();
	}

	@Override
	public void onResume() {
		// Loads only when the inherited check finds the ad stale. For example, a manager with no
		// ad that last loaded 10 minutes ago gets no load here, while one that never loaded, with
		// adLoadedTimeMs still 0, does.
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Later loads are refused and showAd returns false; the loaded ad is kept.
		activity = null;

		super.onDestroy();
	}

	@Override
	public String getNetworkName() {
		return "admob";
	}
}
