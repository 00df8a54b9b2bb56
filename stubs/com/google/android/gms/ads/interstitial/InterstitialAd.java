// Stand-in for Google Mobile Ads' InterstitialAd: every load fails with no fill, so no ad is ever shown; only a test's own fillForTest call makes loads fill with an ad that shows nothing.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {
    private static boolean fill;

    /** Test hook (production code never calls it): later loads fill (true) or fail with no fill (false, the default). */
    public static synchronized void fillForTest(boolean filled) {
        fill = filled;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, final InterstitialAdLoadCallback loadCallback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        synchronized (InterstitialAd.class) {
            if (fill) {
                // An ad that shows nothing: it opens and closes at once, later on the main thread.
                mainHandler.post(() -> loadCallback.onAdLoaded(new InterstitialAd() {
                    private FullScreenContentCallback callback;

                    @Override
                    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
                        this.callback = callback;
                    }

                    @Override
                    public void show(Activity activity) {
                        final FullScreenContentCallback shownCallback = callback;
                        mainHandler.post(() -> {
                            shownCallback.onAdShowedFullScreenContent();
                            shownCallback.onAdDismissedFullScreenContent();
                        });
                    }
                }));
                return;
            }
        }
        // No ad server answers: the load fails with no fill (code 3), later on the main thread.
        mainHandler.post(() -> loadCallback.onAdFailedToLoad(new LoadAdError(3, "No fill.")));
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);
}
