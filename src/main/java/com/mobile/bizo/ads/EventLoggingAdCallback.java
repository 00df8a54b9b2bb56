/*
 * Ad callback that first forwards each event to the base AdCallback and then, if that event's flag
 * is set, sends an analytics event through the application's sendEvent. The flags are fixed at
 * construction. The event name joins the action, the ad type and a network label chosen from the
 * manager's class.
 */
package com.mobile.bizo.ads;

import android.content.Context;

import com.mobile.bizo.common.AppLibraryApp;

public class EventLoggingAdCallback extends AdCallback {

    protected Context context;
    protected String adType;
    protected boolean logAdOpened, logAdClosed, logAdFailedToLoad, logTimeoutReached, logAdDisabled, logAdClicked, logRewardGranted;

    public EventLoggingAdCallback(Context context, String adType) {
        // The default flags log opened, closed, clicked and reward-granted events, but not load
        // failures, timeouts or disabled ads.
        this(context, adType, true, true, false, false, false, true, true);
    }

    public EventLoggingAdCallback(Context context, String adType, boolean logAdOpened, boolean logAdClosed, boolean logAdFailedToLoad, boolean logTimeoutReached, boolean logAdDisabled, boolean logAdClicked, boolean logRewardGranted) {
        this.context = context;
        this.adType = adType;
        this.logAdOpened = logAdOpened;
        this.logAdClosed = logAdClosed;
        this.logAdFailedToLoad = logAdFailedToLoad;
        this.logTimeoutReached = logTimeoutReached;
        this.logAdDisabled = logAdDisabled;
        this.logAdClicked = logAdClicked;
        this.logRewardGranted = logRewardGranted;
    }

    @Override
    public void onAdOpened(IAdManager mgr) {
        // The base handler runs first, whatever the flag says; the flag only decides whether the
        // event is also logged.
        super.onAdOpened(mgr);
        if (logAdOpened) {
            sendAdEvent("adOpened", mgr);
        }
    }

    @Override
    public void onAdClosed(IAdManager mgr) {
        super.onAdClosed(mgr);
        if (logAdClosed) {
            sendAdEvent("adClosed", mgr);
        }
    }

    @Override
    public void onAdFailedToLoad(IAdManager mgr) {
        super.onAdFailedToLoad(mgr);
        if (logAdFailedToLoad) {
            sendAdEvent("adFailedToLoad", mgr);
        }
    }

    @Override
    public void onTimeoutReached(IAdManager mgr) {
        super.onTimeoutReached(mgr);
        if (logTimeoutReached) {
            sendAdEvent("adTimeoutReached", mgr);
        }
    }

    @Override
    public void onAdsDisabled(IAdManager mgr) {
        super.onAdsDisabled(mgr);
        if (logAdDisabled) {
            sendAdEvent("adDisabled", mgr);
        }
    }

    @Override
    public void onAdClicked(IAdManager mgr) {
        super.onAdClicked(mgr);
        if (logAdClicked) {
            sendAdEvent("adClicked", mgr);
        }
    }

    @Override
    public void onRewardGranted(IAdManager mgr) {
        super.onRewardGranted(mgr);
        if (logRewardGranted) {
            sendAdEvent("adRewardGranted", mgr);
        }
    }

    /**
     * For an AdsWindowActivity this builds a name such as "adClosed_" + adType + "_local". An
     * AbstractAdManager reports its own network name, and any other manager is labelled "unknown".
     * The context's application context must be an AppLibraryApp, or the cast below fails.
     */
    protected void sendAdEvent(String action, IAdManager mgr) {
        String network;

        if (mgr instanceof AbstractAdManager) {
            network = ((AbstractAdManager) mgr).getNetworkName();
        } else if (mgr instanceof AdsWindowActivity) {
            network = "local";
        } else {
            network = "unknown";
        }

        ((AppLibraryApp) context.getApplicationContext()).sendEvent(action + "_" + adType + "_" + network);
    }
}
