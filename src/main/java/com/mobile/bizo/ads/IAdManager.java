package com.mobile.bizo.ads;

/**
 * Ad manager interface
 */
public interface IAdManager {
    /**
     * Load new ad, if it is supported and not yet loaded
     * @return If new ad was loading
     */
    public boolean loadAd();

    /**
     * Check if ad is ready to show
     * @return true if ad is ready, false otherwise
     */
    public boolean isAdReady();

    /**
     * Checks if we can show ad and possibly shows it
     * @return true if ad is ready to show and was started to show, false otherwise
     */
    public boolean showFullscreenAd();

    /**
     * Checks if we can show ad and possibly shows it
     * @return true if ad is ready to show and was started to show, false otherwise
     */
    public boolean showFullscreenAd(AdCallback adCallback);
}
