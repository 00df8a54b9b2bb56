/*
 * Starts the content downloading job whenever this receiver gets a broadcast, using the
 * ContentHelper a subclass supplies; a null helper means nothing is started.
 */
package com.mobile.bizo.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class AbstractContentBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ContentHelper contentHelper = getContentHelper(context);
        if(contentHelper != null) {
            contentHelper.startContentDownloadingService(context);
        }
    }

    public abstract ContentHelper getContentHelper(Context context);
}
