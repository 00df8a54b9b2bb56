package com.mobile.bizo.ads;

/**
 * Helpers that try several ad managers in the given order; null arrays and null entries are
 * skipped.
 */
public class AdHelper {

	/**
	 * Method tries to show first ad in order from given array which is ready
	 * @param adManagers
	 * @return false if none of ad managers could show an ad
	 */
	public static boolean showFirstAvailableAd(IAdManager... adManagers) {
		if (adManagers != null) {
			for (IAdManager adManager : adManagers) {
				// Stops at the first manager that reports success, so later managers are never
				// asked to show.
				if (adManager != null && adManager.showFullscreenAd()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Method tries to show first ad in order from given array which is ready
	 * @param callback - passed to each ad manager which tries to show an ad
	 * @param adManagers
	 * @return false if none of ad managers could show an ad
	 */
	public static boolean showFirstAvailableAd(AdCallback callback, IAdManager... adManagers) {
		if (adManagers != null) {
			for (IAdManager adManager : adManagers) {
				// The same callback object goes to every manager tried, but only the one that
				// succeeds keeps using it.
				if (adManager != null && adManager.showFullscreenAd(callback)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Method tries to get first ad in order from given array which is ready
	 * @param adManagers
	 * @return first ad manager which returned true on IAdManager.isAdReady() call, null if there wasn't
	 * such ad manager
	 */
	public static IAdManager getFirstAvailableAd(IAdManager... adManagers) {
		if (adManagers != null) {
			for (IAdManager adManager : adManagers) {
				// Only checks readiness; nothing is shown or loaded here.
				if (adManager != null && adManager.isAdReady()) {
					return adManager;
				}
			}
		}
		return null;
	}

}
