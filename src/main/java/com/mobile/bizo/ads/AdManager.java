/*
 * Manages one AdMob interstitial at a time for an activity: it loads it, shows it, and loads the
 * next one after a close when preloading is on. loadAd stores the ad in fullscreenAd and stamps
 * its load time through onAdLoaded, which the inherited staleness check compares against. The show
 * paths attach a FullScreenContentCallback that clears fullscreenAd on dismissal or show failure,
 * so isAdReady turns false and a new load can pass the guard. showFullscreenAdAsync instead polls
 * loadingInProgress every 100 ms on a Handler until the load settles or a timeout fires, then
 * shows the ad or reports the outcome. onDestroy drops the activity, after which loadAd and the
 * protected showAd return false.
 */
package com.mobile.bizo.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationAdapter;
import com.mobile.bizo.common.AppLibraryActivity;

import java.util.Map;

public class AdManager extends AbstractAdManager {
	/**
	 * Host used to load and show ads; onDestroy sets it to null, which blocks later loads and
	 * shows.
	 */
	protected Activity activity;
	protected String adId;
	/**
	 * Optional extras keyed by mediation adapter class and copied into every request; may be null.
	 * If it holds an AdMobAdapter entry, that same bundle receives the non-personalized flag.
	 */
	protected Map<Class<? extends MediationAdapter>, Bundle> networkExtrasBundles;

	/**
	 * When true, the constructor starts a load, and each dismissal or show failure starts the next
	 * one; it also lets isAdStale apply the time check while no ad is held.
	 */
	protected boolean preloadingEnabled;
	protected boolean personalizedAdsEnabled;

	/**
	 * True from the start of a load until its result callback or a thrown error clears it; loadAd
	 * refuses to start while it is set, and showFullscreenAdAsync polls it.
	 */
	private boolean loadingInProgress;
	/**
	 * Set when the SDK reports the ad on screen, and cleared on dismissal or show failure.
	 */
	private boolean fullscreenAdShowed;
	/**
	 * The loaded interstitial, or null when none is ready; isAdReady tests only this. It is
	 * cleared after each show, so each ad is shown once.
	 */
	private InterstitialAd fullscreenAd;

	public AdManager(final Activity activity, final String adId) {
		this(activity, adId, null);
	}

	/**
	 * Defaults preloading to true, so the ad starts loading during construction.
	 */
	public AdManager(final Activity activity, final String adId,
	                 final Map<Class<? extends MediationAdapter>, Bundle> networkExtrasBundles) {
		this(activity, adId, networkExtrasBundles, true);
	}

	public AdManager(final Activity activity, final String adId,
	                 final Map<Class<? extends MediationAdapter>, Bundle> networkExtrasBundles, boolean preloadingEnabled) {
		this.activity = activity;
		this.networkExtrasBundles = networkExtrasBundles;
		this.preloadingEnabled = preloadingEnabled;
		this.adId = adId;

		// The fields are assigned before this call because loadAd and createAdRequest read
		// activity, adId and the extras.
		if (preloadingEnabled) {
			loadAd();
		}

		fullscreenAdShowed = false;
	}

	/**
	 * Copies every extras bundle into the builder, then adds npa set to "1" under AdMobAdapter
	 * when any one of the three conditions below holds.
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

		// Requesting personalized or non personalized ads // We also request non-personalized ads when the user is not adult.
		if (activity == null
				|| (AppLibraryActivity.isGDPRRequired(activity)
				&& !AppLibraryActivity.isPersonalizedAdsAccepted(activity))
				|| !AppLibraryActivity.isUserAdult(activity)) {
			// A caller-supplied AdMobAdapter bundle is reused, so the flag is written into that
			// same Bundle object from the map; otherwise a new bundle carries it.
			Bundle extras = (networkExtrasBundles != null) ? networkExtrasBundles.get(AdMobAdapter.class) : null;
			if (extras == null) {
				extras = new Bundle();
			}
			extras.putString("npa", "1");
			adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}

		return adRequestBuilder.build();
	}

	/**
	 * Force ad loading. It isn't required to call this method
	 * if you are using preloading.
	 */
	@Override
	public synchronized boolean loadAd() {
		// The guard keeps a second request from starting while one is in flight or a fresh ad is
		// already waiting; a stale one is replaced. With no activity, nothing is loaded.
		if (!loadingInProgress && (!isAdReady() || isAdStale()) && isAdsEnabled() && activity != null) {
			// Set before the asynchronous load starts, so a second call made while it runs is
			// turned away by the guard.
			loadingInProgress = true;
			try {
				InterstitialAd.load(activity, adId, createAdRequest(), new InterstitialAdLoadCallback() {
					@Override
					public void onAdFailedToLoad(LoadAdError e) {
						// On failure the slot is emptied and the flag cleared, so a later call can
						// retry; no AdCallback is told about it here.
						fullscreenAd = null;
						loadingInProgress = false;
						super.onAdFailedToLoad(e);
					}

					@Override
					public void onAdLoaded(InterstitialAd interstitialAd) {
						// Storing the ad and then stamping the load time makes isAdReady true and
						// restarts the staleness clock.
						fullscreenAd = interstitialAd;
						loadingInProgress = false;
						AdManager.this.onAdLoaded();
						super.onAdLoaded(interstitialAd);
					}
				});

				// True means a request was started, not that an ad has arrived.
				return true;
			} catch (Throwable throwable) {
				// If starting the load throws, the flag is cleared so the next call can try again,
				// and the method returns false.
				loadingInProgress = false;
			}
		}

		return false;
	}

	@Override
	public boolean isAdReady() {
		return fullscreenAd != null;
	}

	/**
	 * Check if fullscreen ad is currently showed.
	 * @return true - fullscreen ad is showed, false - fullscreen ad isn't showed
	 */
	public boolean isFullscreenAdShowed() {
		return fullscreenAdShowed;
	}

	@Override
	public boolean showFullscreenAd() {
		// Every show overload ends in showAd, passing at most one of a window, the exit flag or a
		// callback.
		return showAd(null, false, null);
	}

	/**
	 * Shows fullscreen ad if it is ready, otherwise shows the given AdsWindowActivity.
	 **/
	public boolean showFullscreenAdOrAdWindow(final AdsWindowActivity adsWindow) {
		return showAd(adsWindow, false, null);
	}

	/**
	 * With exitApplicationAfter true, the process exits once the ad is dismissed; if show cannot
	 * start, the dismissal handler is run directly, so the exit happens right away.
	 */
	public boolean showFullscreenAd(final boolean exitApplicationAfter) {
		return showAd(null, exitApplicationAfter, null);
	}

	public boolean showFullscreenAd(final AdmobCallback adCallback) {
		return showAd(null, false, adCallback);
	}

	@Override
	public boolean showFullscreenAd(AdCallback callback) {
		// Wraps callback in an AdmobCallback that forwards each event only when callback is
		// non-null; onRewardGranted is not forwarded.
		return showFullscreenAd(new AdmobCallback() {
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
			public boolean onAdLoaded(IAdManager adManager) {
				// Restamps the load time and lets the ad be shown; only showFullscreenAdAsync
				// calls this hook.
				AdManager.this.onAdLoaded();
				return super.onAdLoaded(adManager);
			}

			@Override
			public void onAdClicked(IAdManager adManager) {
				if (callback != null) {
					callback.onAdClicked(adManager);
				}
			}
		});
	}

	/**
	 * If an ad is ready, it shows the ad with a listener that maps SDK events onto adCallback and
	 * returns true. If not, it shows adsWindow and starts a load, returning true, or it reports a
	 * failed load and returns false.
	 */
	private boolean showAd(final AdsWindowActivity adsWindow, final boolean exitApplicationAfter, final AdmobCallback adCallback) {
		if (adsWindow != null && adCallback != null) {
			// A window and a callback together are refused with an exception.
			throw new UnsupportedOperationException("showAd version with adsWindow and callback is not implemented");
		}
		if (isAdsEnabled()) {
			if (isAdReady()) {
				// A new listener is made for each show, so it holds this call's callback and exit
				// flag.
				final FullScreenContentCallback fullscreenAdListener = new FullScreenContentCallback() {

					@Override
					public void onAdDismissedFullScreenContent() {
						fullscreenAdShowed = false;
						// Clearing the ad before the reload lets loadAd pass its not-ready check.
						fullscreenAd = null;

						if (adCallback != null) {
							adCallback.onAdClosed(AdManager.this);
						}

						if (exitApplicationAfter) {
							// Ends the whole process with status 0, and no reload is started.
							System.exit(0);
						} else if (preloadingEnabled) {
							loadAd();
						}

						super.onAdDismissedFullScreenContent();
					}

					@Override
					public void onAdFailedToShowFullScreenContent(AdError adError) {
						// A show failure reaches the caller as onAdClosed, and it never exits the
						// process, even when exitApplicationAfter is set.
						fullscreenAdShowed = false;
						fullscreenAd = null;
						if (adCallback != null) {
							adCallback.onAdClosed(AdManager.this);
						}

						if (preloadingEnabled) {
							loadAd();
						}

						super.onAdFailedToShowFullScreenContent(adError);
					}

					@Override
					public void onAdShowedFullScreenContent() {
						fullscreenAdShowed = true;
						if (adCallback != null) {
							adCallback.onAdOpened(AdManager.this);
						}

						super.onAdShowedFullScreenContent();
					}

					@Override
					public void onAdClicked() {
						if (adCallback != null) {
							adCallback.onAdClicked(AdManager.this);
						}

						super.onAdClicked();
					}
				};
				// The listener is attached before show so that every event from this display
				// reaches it.
				fullscreenAd.setFullScreenContentCallback(fullscreenAdListener);
				// showAd() returns false when the activity is gone; the dismissal handler is then
				// run by hand to reset state and send onAdClosed, and the method still returns
				// true.
				boolean adShowed = showAd();
				if (!adShowed) {
					fullscreenAdListener.onAdDismissedFullScreenContent();
				}
				return true;
			} else {
				// The window covers the wait while a load starts in the background; true here
				// means the window was shown, not an ad.
				if (adsWindow != null) {
					adsWindow.showAdsWindow();
					loadAd();

					return true;

				} else if (adCallback != null) {
					// With no window, a missing ad is reported as a failed load, and no load is
					// started.
					adCallback.onAdFailedToLoad(AdManager.this);
				}
			}
		} else if (adCallback != null) {
			adCallback.onAdsDisabled(AdManager.this);
		}

		return false;
	}

	/**
	 * Shows an ad as soon as one is ready, waiting up to timeout ms for a load.
	 * adCallback.onAdLoaded can return false to get the loaded ad without it being shown.
	 */
	public void showFullscreenAdAsync(final long timeout, final AdmobCallback adCallback) {
		if (isAdsEnabled()) {
			// Unlike the listener in showAd, this one reloads before it sends onAdClosed, and it
			// has no exit option.
			final FullScreenContentCallback fullscreenAdListener = new FullScreenContentCallback() {

				@Override
				public void onAdDismissedFullScreenContent() {
					fullscreenAdShowed = false;
					fullscreenAd = null;
					if (preloadingEnabled) {
						loadAd();
					}
					if (adCallback != null) {
						adCallback.onAdClosed(AdManager.this);
					}
					super.onAdDismissedFullScreenContent();
				}

				@Override
				public void onAdFailedToShowFullScreenContent(AdError adError) {
					fullscreenAdShowed = false;
					fullscreenAd = null;

					if (preloadingEnabled) {
						loadAd();
					}

					if (adCallback != null) {
						adCallback.onAdClosed(AdManager.this);
					}

					super.onAdFailedToShowFullScreenContent(adError);
				}

				@Override
				public void onAdShowedFullScreenContent() {
					fullscreenAdShowed = true;
					if (adCallback != null) {
						adCallback.onAdOpened(AdManager.this);
					}

					super.onAdShowedFullScreenContent();
				}

				@Override
				public void onAdClicked() {
					if (adCallback != null) {
						adCallback.onAdClicked(AdManager.this);
					}

					super.onAdClicked();
				}
			};
			// Created on the calling thread's Looper, so that thread must have one; the monitor
			// and the timeout both run on it.
			final Handler timeoutHandler = new Handler();
			final Runnable eventMonitor = new Runnable() {
				@Override
				public void run() {
					// Once no load is in flight the outcome is settled: pending runnables are
					// removed, then the ad is shown or the failure is reported.
					if (!loadingInProgress) {
						timeoutHandler.removeCallbacksAndMessages(null);
						if (isAdReady()) {
							boolean show = true;
							fullscreenAd.setFullScreenContentCallback(fullscreenAdListener);
							// Restamps the load time, even for an ad that was loaded earlier.
							onAdLoaded();
							if (adCallback != null) {
								// Returning false leaves the ad unshown in fullscreenAd, with this
								// listener already attached.
								if (!adCallback.onAdLoaded(AdManager.this)) {
									show = false;
								}
							}
							if (show) {
								if (!showAd()) {
									fullscreenAdListener.onAdDismissedFullScreenContent();
								}
							}
						} else if (adCallback != null) {
							// Reached when the load failed, or when loadAd did not start one, for
							// instance with no activity, so loadingInProgress stayed false.
							adCallback.onAdFailedToLoad(AdManager.this);
						}
					} else {
						// Still loading, so it checks again in 100 ms.
						timeoutHandler.postDelayed(this, 100);
					}
				}
			};
			// Runs after timeout ms unless removed first; it cancels the pending monitor and
			// reports onTimeoutReached. The load itself goes on, and its ad stays in fullscreenAd
			// for a later show.
			final Runnable timeoutRunnable = new Runnable() {
				@Override
				public void run() {
					timeoutHandler.removeCallbacksAndMessages(null);
					if (adCallback != null) {
						adCallback.onTimeoutReached(AdManager.this);
					}
				}
			};

			// An ad that is already loaded is handled at once with no timeout set; otherwise a
			// load is requested, checked at once, and checked again every 100 ms.
			if (isAdReady()) {
				eventMonitor.run();
			} else {
				loadAd();
				eventMonitor.run();
				timeoutHandler.postDelayed(timeoutRunnable, timeout);
			}
		} else if (adCallback != null) {
			adCallback.onAdsDisabled(AdManager.this);
		}
	}

	/**
	 * Synchronized with loadAd; it shows only while both an activity and an ad exist.
	 */
	protected synchronized boolean showAd() {
		if (activity != null && isAdReady()) {
			fullscreenAd.show(activity);
			return true;
		}

		return false;
	}

	@Override
	protected boolean isAdStale() {
		// Without preloading, an idle manager with no ad never counts as stale, so onResume starts
		// no load for it. With preloading and adLoadedTimeMs still 0, the gap from now exceeds the
		// default 3,000,000 ms, so onResume starts a load.
		if (preloadingEnabled || loadingInProgress || isAdReady()) {
			return super.isAdStale();
		} else {
			// we won't consider it stale when it is not preloaded, not in progress and not ready
			return false;
		}
	}

	@Override
	public void onDestroy() {
		// Later loadAd and showAd calls return false; the loaded ad stays in fullscreenAd.
		activity = null;
		super.onDestroy();
	}

	@Override
	public String getNetworkName() {
		return "admob";
	}

	/**
	 * Adds a load hook used only by showFullscreenAdAsync; returning false there stops the
	 * automatic show. The default returns true.
	 */
	public static abstract class AdmobCallback extends AdCallback {
		public boolean onAdLoaded(IAdManager adManager) {
			return true;
		}
	}
}
