/*
 * Starts the content downloading job when a connectivity broadcast reports a connected network,
 * using the ContentHelper a subclass supplies.
 */
package com.mobile.bizo.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class AbstractContentWifiReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The network state comes from the broadcast extra; a missing extra or a disconnected
        // state leaves the job unstarted, and so does a null helper.
        NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        if (networkInfo != null && networkInfo.isConnected()) {
            ContentHelper contentHelper = getContentHelper(context);
            if(contentHelper != null) {
                contentHelper.startContentDownloadingService(context);
            }
        }
    }

    public abstract ContentHelper getContentHelper(Context context);
}
