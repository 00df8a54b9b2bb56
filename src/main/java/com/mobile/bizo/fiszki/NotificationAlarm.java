/*
 * Alarm receiver that posts the reminder for the user ID carried in the intent and then schedules
 * the next default reminder, so each firing sets up the following one.
 */
package com.mobile.bizo.fiszki;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationAlarm extends BroadcastReceiver {
    public static final String NOTIFICATION_ALARM_USER_ID_KEY = "userID";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as -1, and only non-negative IDs are handled.
        int userID = intent.getIntExtra(NOTIFICATION_ALARM_USER_ID_KEY, -1);
        
        if (userID > -1) {
            NotificationHelper.notify(context, userID);
            NotificationHelper.scheduleDefaultNotification(context, userID);
        }
    }
}
