/*
 * Implements a referral flow on top of Firebase. The inviter's FCM registration token is embedded
 * as a query parameter in a Dynamic Link, which is shared through a chooser intent and read back
 * by parseLink on the invitee's device. On receipt, the invitee records the invitation in private
 * SharedPreferences and, on a background thread, reports the inviter's token and package to a
 * server. Messages passed to handleFCMInviteUsedConfirmation trigger an invite-used notification,
 * guarded by a stored flag. fcmToken starts from the saved copy and is refreshed asynchronously,
 * so links built before the refresh use the saved or an empty token.
 */
package com.mobile.bizo.social;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.NetHelper;
import com.mobile.bizo.common.Util;

import org.acra.ACRA;

/**
 * Helper class for FCM and Firebase Dynamic Links invitations system.
 */
public class InvitesHelper {
    protected static final String INVITES_PREFERENCES_NAME = "InvitesPreferences";
    protected static final String INVITATION_RECEIVED_KEY = "invitationReceived";
    protected static final String INVITATION_SENDER_FCM_TOKEN_KEY = "invitationSenderFCMToken";
    /**
     * The received flag is stored as this specific int rather than a boolean. isInvitationReceived
     * compares against it, so any other stored value, including the default 0, reads as false.
     */
    protected static final int INVITATION_RECEIVED_VALUE = 239101417;
    protected static final String INVITATION_USED_CONFIRMATION_RECEIVED_KEY = "invitationUsedConfirmationReceived";
    protected static final int INVITATION_USED_CONFIRMATION_RECEIVED_VALUE = 539103418;
    protected static final String INVITATION_USED_PARAM_NAME = "invitationUsed";
    protected static final String INVITATION_USED_VALUE = "yes";
    protected static final String FCM_TOKEN_PARAM_NAME = "invitedbyfcm";
    /**
     * Saved copy of the last token obtained, loaded by the constructor as a starting value before
     * the refresh finishes.
     */
    protected static final String FCM_TOKEN_SAVE_KEY = "fcmTokenSave";
    /**
     * Null until a token is known. It is read by buildFirebaseInviteLink and parseLink, and
     * written from the getToken listener.
     */
    protected String fcmToken;

    protected String getServerSendMessageAddress() {
        return "https://" + AppLibraryApp.HOMECLOUD_IP + "/cgi/InvitesFCM/message.py";
    }

    /**
     * These protected getters and the shouldShow hook supply the invite-used notification, so a
     * subclass overrides them to change its intent, icon, texts, channel or id.
     */
    protected Intent getInviteUsedNotificationClickIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    protected int getInviteUsedNotificationIcon(Context context) {
        return R.drawable.invite_notification_icon;
    }

    protected String getInviteUsedNotificationTitle(Context context) {
        return context.getString(R.string.invite_used_title);
    }

    protected String getInviteUsedNotificationText(Context context) {
        return context.getString(R.string.invite_used_text);
    }

    protected String getInviteUsedNotificationChannelId(Context context) {
        return "INVITATIONS";
    }

    protected int getInviteUsedNotificationId(Context context) {
        return 1442;
    }

    protected boolean shouldShowInviteUsedNotification(Context context) {
        return true;
    }

    /**
     * Loading the saved token first lets isFCMTokenUpdated be true at once; the refresh then
     * replaces it later.
     */
    public InvitesHelper(Context context) {
        fcmToken = getFcmTokenSave(context);
        updateFCMToken(context);
    }

    public void updateFCMToken(final Context context) {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                // On failure the in-memory token becomes null, so later links
                                // carry an empty parameter, while the saved copy in preferences is
                                // left unchanged.
                                fcmToken = null;
                                Log.e("InvitesHelper","updateFCMToken failed", task.getException());
                                return;
                            }

                            // Get new FCM registration token
                            fcmToken = task.getResult();
                            setFcmTokenSave(context, fcmToken);
                        }
                    });
        } catch (IllegalStateException ex) {
            // getInstance can throw IllegalStateException when Firebase is not initialized; the
            // token then stays as it was loaded.
            Log.e("InvitesHelper","updateFCMToken failed", ex);
        }
    }

    public boolean isFCMTokenUpdated() {
        return fcmToken != null;
    }

    public void buildFirebaseInviteLink(String baseUrl, String domainUrlPrefix, String packageName, int minimumVersion, OnCompleteListener<ShortDynamicLink> listener) {
        Uri deepLink = Uri.parse(baseUrl)
                .buildUpon()
                .appendQueryParameter(FCM_TOKEN_PARAM_NAME, isFCMTokenUpdated() ? fcmToken : "")
                .build();

        // A long link is built locally from the deep link, the domain prefix and the Android
        // package with its minimum version. Firebase then shortens it, and the listener receives
        // the short link or the failure.
        DynamicLink dynamicLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(deepLink)
                .setDynamicLinkDomain(domainUrlPrefix)
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder(packageName)
                                .setMinimumVersion(minimumVersion)
                                .build())
                .buildDynamicLink();

        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLongLink(dynamicLink.getUri())
                .buildShortDynamicLink()
                .addOnCompleteListener(listener);
    }

    public AlertDialog createInviteExplanationDialog(Context context, boolean withBothPlatforms, final Runnable inviteCallback, final Runnable cancelCallback) {
        String message = context.getString(R.string.invite_explanation_msg0) + " ";
        // The message is the base text, a space, then one of two promo texts chosen by
        // withBothPlatforms.
        message += context.getString(withBothPlatforms ? R.string.invite_explanation_msg1_promo_both : R.string.invite_explanation_msg1_promo_single);

        return new AlertDialog.Builder(context)
                .setTitle(R.string.invite_explanation_title)
                .setMessage(message)
                .setPositiveButton(R.string.invite_explanation_invite, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (inviteCallback != null)
                            inviteCallback.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (cancelCallback != null)
                            cancelCallback.run();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (cancelCallback != null)
                            cancelCallback.run();
                    }
                })
                .create();

    }

    public Intent createInviteIntent(Context context, Uri shortLink) {
        String appName = Util.getAppName(context);
        String subject = appName + " " + context.getString(R.string.invite_invitation_title);

        String link = shortLink.toString();
        // The body is the invite text, a space, a newline and the short link; the subject is the
        // app name followed by the invite title.
        String message = context.getString(R.string.invite_invitation_message) + " " + "\n" + link;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);

        return Intent.createChooser(intent, context.getString(R.string.invite_invitation_chooser_title));
    }

    /**
     * Returns true as soon as the lookup is started. The link arrives later in the success
     * listener, so a failed lookup produces no effect here.
     */
    public boolean parseLink(final Context context, Intent intent) {
        try {
            FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                    .addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                            Uri deepLink = null;
                            if (pendingDynamicLinkData != null) {
                                deepLink = pendingDynamicLinkData.getLink();
                            }

                            // getBooleanQueryParameter is true whenever the parameter is present
                            // and not "false" or "0", so only links carrying the token parameter
                            // continue.
                            if (deepLink != null && deepLink.getBooleanQueryParameter(FCM_TOKEN_PARAM_NAME, false)) {
                                String senderFCMToken = deepLink.getQueryParameter(FCM_TOKEN_PARAM_NAME);
                                // A link holding this device's own token is ignored, so opening
                                // one's own invite is not counted.
                                if (senderFCMToken == null || !senderFCMToken.equals(fcmToken)) {
                                    setInvitationReceived(context, true);
                                    setInvitationSenderFcmToken(context, senderFCMToken);

                                    onInvitationReceived(context, senderFCMToken);
                                }
                            }
                        }
                    });

            return true;
        } catch (IllegalStateException ex) {
            Log.e("InvitesHelper","parseLink failed", ex);
            return false;
        }
    }

    protected void onInvitationReceived(final Context context, final String senderFCMToken) {
        final String appPackage = context.getApplicationInfo().packageName;
        // The request runs on a new thread because connectForAnswer blocks, here with a timeout
        // argument of 15000.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse(getServerSendMessageAddress())
                        .buildUpon()
                        .appendQueryParameter("package", appPackage)
                        .appendQueryParameter("token", senderFCMToken)
                        .appendQueryParameter("hash", HashHelper.calculateMD5("v9024kz" + appPackage + "l2zna9s" + senderFCMToken + "i2kzhf23"))
                        .build();

                try {
                    String result = NetHelper.connectForAnswer(uri.toString(), 15000);
                    // Any reply not starting with "ok" becomes an exception, so the same catch
                    // logs it and reports it to ACRA without crashing the thread.
                    if (!result.startsWith("ok")) {
                        throw new RuntimeException("FCM Invitation Error: " + result);
                    }
                } catch (Exception e) {
                    Log.e("InvitesHelper","fcm send invite confirmation failed", e);
                    ACRA.getErrorReporter().handleSilentException(e);
                }
            }
        });

        t.start();
    }

    public boolean handleFCMInviteUsedConfirmation(Context context, RemoteMessage remoteMessage) {
        boolean handled = false;
        // Only messages whose data has invitationUsed equal to "yes", in any case, are claimed.
        // The return value lets a caller skip its own handling of the message.
        if (remoteMessage.getData().size() > 0 && INVITATION_USED_VALUE.equalsIgnoreCase(remoteMessage.getData().get(INVITATION_USED_PARAM_NAME))) {
            onInvitationUsedConfirmationReceived(context);
            handled = true;
        }
        return handled;
    }

    protected void onInvitationUsedConfirmationReceived(Context context) {
        // The stored flag lets the notification show at most once until it is cleared. When
        // shouldShowInviteUsedNotification is false, the flag is not set either.
        if (!isInvitationUsedConfirmationReceived(context) && shouldShowInviteUsedNotification(context)) {
            setInvitationUsedConfirmationReceived(context, true);

            showNotification(context,
                    getInviteUsedNotificationClickIntent(context),
                    getInviteUsedNotificationIcon(context),
                    getInviteUsedNotificationTitle(context),
                    getInviteUsedNotificationText(context),
                    getInviteUsedNotificationChannelId(context),
                    getInviteUsedNotificationId(context));
        }
    }

    public void showNotification(Context context, Intent clickIntent, int icon, String title, String text, String channelId, int notificationId) {
        // The click intent is reshaped into a launcher MAIN intent that starts in a new task and
        // clears any existing one.
        clickIntent.setAction("android.intent.action.MAIN");
        clickIntent.addCategory("android.intent.category.LAUNCHER");
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // notificationId doubles as the PendingIntent request code, so different ids keep separate
        // intents. FLAG_UPDATE_CURRENT refreshes the extras of an existing intent with the same
        // id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, clickIntent, Util.getPendingIntentMutabilityFlag(true) | PendingIntent.FLAG_UPDATE_CURRENT);

        int defaultIcon = context.getApplicationInfo().icon;
        // Before Lollipop the app icon is the small icon. From Lollipop on, the supplied icon is
        // the small icon and the app icon is decoded as the large one.
        boolean useOlderApi = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(useOlderApi ? defaultIcon : icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND);

        if (!useOlderApi) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), defaultIcon));
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O a channel is required, and the channel id also serves as its visible
        // name. Creating a channel that already exists does not reset its user settings, so it is
        // safe to call this every time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            notificationBuilder.setChannelId(channelId);
            manager.createNotificationChannel(channel);
        }

        manager.notify(notificationId, notificationBuilder.build());

    }

    protected SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(INVITES_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean isInvitationReceived(Context context) {
        // Reads as 0, and so false, when nothing has been stored.
        return getSharedPreferences(context).getInt(INVITATION_RECEIVED_KEY, 0) == INVITATION_RECEIVED_VALUE;
    }

    public void setInvitationReceived(Context context, boolean received) {
        // commit writes synchronously, so the flag is on disk before this returns; clearing stores
        // 0.
        getSharedPreferences(context).edit().putInt(INVITATION_RECEIVED_KEY, received ? INVITATION_RECEIVED_VALUE : 0).commit();
    }

    public boolean isInvitationUsedConfirmationReceived(Context context) {
        return getSharedPreferences(context).getInt(INVITATION_USED_CONFIRMATION_RECEIVED_KEY, 0) == INVITATION_USED_CONFIRMATION_RECEIVED_VALUE;
    }

    public void setInvitationUsedConfirmationReceived(Context context, boolean received) {
        getSharedPreferences(context).edit().putInt(INVITATION_USED_CONFIRMATION_RECEIVED_KEY, received ? INVITATION_USED_CONFIRMATION_RECEIVED_VALUE : 0).commit();
    }

    public String getInvitationSenderFcmToken(Context context) {
        // Null until parseLink has recorded an invitation.
        return getSharedPreferences(context).getString(INVITATION_SENDER_FCM_TOKEN_KEY, null);
    }

    public void setInvitationSenderFcmToken(Context context, String token) {
        getSharedPreferences(context).edit().putString(INVITATION_SENDER_FCM_TOKEN_KEY, token).commit();
    }

    protected String getFcmTokenSave(Context context) {
        return getSharedPreferences(context).getString(FCM_TOKEN_SAVE_KEY, null);
    }

    protected void setFcmTokenSave(Context context, String token) {
        getSharedPreferences(context).edit().putString(FCM_TOKEN_SAVE_KEY, token).commit();
    }
}
