package com.mobile.bizo.ads;

/**
 * Base for ad managers: reloads on resume once the held ad is older than getStaleAdTimeMs();
 * subclasses call onAdLoaded() to restart that clock.
 */
public abstract class AbstractAdManager implements IAdManager {
	protected long adLoadedTimeMs;

	public void onResume() {
		if (isAdStale()) {
			loadAd();
		}
	}

	public void onPause() {
		// do nothing
	}

	public void onDestroy() {
		// do nothing
	}

	protected boolean isAdStale() {
		// adLoadedTimeMs starts at 0, so before any load this is true and the first onResume()
		// calls loadAd().
		return getCurrentTimeMs() - adLoadedTimeMs > getStaleAdTimeMs();
	}

	protected long getCurrentTimeMs() {
		return System.currentTimeMillis();
	}

	protected void onAdLoaded() {
		adLoadedTimeMs = getCurrentTimeMs();
	}

	protected long getStaleAdTimeMs() {
		// 50 * 60 * 1000 = 3,000,000 ms; int arithmetic is fine here, as it stays far below the
		// int limit.
		return 50 * 60 * 1000; // by default we consider ad as stale when creation time is older than 50 minutes
	}

	protected boolean isAdsEnabled() {
		return true;
	}

	public String getNetworkName() {
		return "unknown";
	}
}
