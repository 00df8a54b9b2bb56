/*
 * Empty hooks for ad events, each receiving the manager that raised it; subclasses override only
 * the events they need.
 */
package com.mobile.bizo.ads;

public abstract class AdCallback {
	public void onAdOpened(IAdManager adManager) {}

	public void onAdClosed(IAdManager adManager) {}

	public void onAdFailedToLoad(IAdManager adManager) {}

	public void onRewardGranted(IAdManager adManager) {}

	public void onTimeoutReached(IAdManager adManager) {}

	public void onAdsDisabled(IAdManager adManager) {}

	public void onAdClicked(IAdManager adManager) {}
}
