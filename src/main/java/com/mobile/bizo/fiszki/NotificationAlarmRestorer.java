/*
 * Receiver that re-registers all stored notification alarms on any broadcast it gets, whatever the
 * intent.
 */
package com.mobile.bizo.fiszki;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationAlarmRestorer extends BroadcastReceiver {   
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationHelper.restoreAllNotificationAlarms(context);
    }
}
