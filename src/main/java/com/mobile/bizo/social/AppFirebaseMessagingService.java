/*
 * Receives Firebase Cloud Messaging messages and first offers each one to the callback provided by
 * the application, when that application is an AppLibraryApp. If no callback claims the message
 * and its data has showForeground set to "always" in any case, NotificationHelper shows a
 * notification with the fixed id 1000. Sender, data and notification body are logged along the
 * way.
 */
package com.mobile.bizo.social;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.notifications.NotificationHelper;

public class AppFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "AppFirebaseMsgService";
    public static final String SHOW_NOTIFICATION_FOREGROUND_LABEL = "showForeground";
    public static final String SHOW_NOTIFICATION_FOREGROUND_VALUE = "always";
    public static final int NOTIFICATION_ID = 1000;

    protected AppFirebaseMessagingServiceCallback getCallback() {
        if (getApplication() instanceof AppLibraryApp) {
            return ((AppLibraryApp) getApplication()).getFirebaseMessagingCallback();
        } else {
            return null;
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        boolean handledByCallback = false;

        AppFirebaseMessagingServiceCallback callback = getCallback();
        if (callback != null) {
            handledByCallback = callback.onMessageReceived(remoteMessage);
        }

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // get returns null when the key is absent, and equalsIgnoreCase(null) is false, so such
        // messages show nothing.
        if (!handledByCallback && SHOW_NOTIFICATION_FOREGROUND_VALUE.equalsIgnoreCase(remoteMessage.getData().get(SHOW_NOTIFICATION_FOREGROUND_LABEL))) {
            NotificationHelper.showFirebaseNotification(getApplicationContext(), NOTIFICATION_ID, remoteMessage);
        }
    }

    public interface AppFirebaseMessagingServiceCallback {
        /**
         * Return true to claim the message and suppress the default notification.
         */
        boolean onMessageReceived(RemoteMessage message);
    }
}
