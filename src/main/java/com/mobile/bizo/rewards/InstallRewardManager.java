/*
 * Drives an install-for-reward flow. It opens the store page for a target app, then polls on the
 * main looper every 500 ms until that package is installed, and reports the outcome through
 * InstallationCallback. The target comes either directly or from a Firebase Remote Config string,
 * which is read again once a fetch completes. The installationInited flag links initInstallation,
 * the polling runnable and saveState/restoreState, so a flow started before the host was recreated
 * resumes checking. Hosts call onStart and onStop to resume and pause polling, and onDestroy to
 * drop the context, handler and callback.
 */
package com.mobile.bizo.rewards;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mobile.bizo.common.Util;

import java.io.Serializable;

public class InstallRewardManager {

    protected Context context;
    /**
     * Set when the store page is opened and cleared once the install is detected; the poller stops
     * rescheduling itself when it is false.
     */
    protected boolean installationInited;

    protected String firebaseConfigLabel;
    protected InstallRewardAppData appData;

    protected InstallationCallback callback;
    protected Handler handler;

    public InstallRewardManager(Context context, String firebaseConfigLabel, InstallationCallback callback) {
        this.context = context;
        this.firebaseConfigLabel = firebaseConfigLabel;
        this.callback = callback;

        updateAppData();
    }

    public InstallRewardManager(Context context, InstallRewardAppData appData, InstallationCallback callback) {
        this.context = context;
        this.appData = appData;
        this.callback = callback;
    }

    public void updateAppData() {
        if (!TextUtils.isEmpty(firebaseConfigLabel)) {
            // The value already activated is used at once, then read again when fetchAndActivate
            // finishes, whether or not the fetch succeeded. So appData can change later from the
            // listener, and becomes null if the value no longer parses.
            appData = getAppDataFromFirebase(firebaseConfigLabel);
            FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    appData = getAppDataFromFirebase(firebaseConfigLabel);
                }
            });
        }
    }

    protected InstallRewardAppData getAppDataFromFirebase(String firebaseConfigLabel) {
        return InstallRewardAppData.fromFirebaseConfigValue(FirebaseRemoteConfig.getInstance().getString(firebaseConfigLabel));
    }

    public boolean isInstallationInited() {
        return installationInited;
    }

    public boolean isInstallationPossible() {
        // Possible only when the config parsed and the app is not installed yet.
        return appData != null && !Util.isAppInstalled(context, appData.packageName);
    }

    public String getInstallationAppName() {
        return appData != null ? appData.appName : null;
    }

    public void initInstallation() {
        if (!isInstallationPossible()) {
            if (callback != null)
                callback.onComplete(new RuntimeException("Installation not possible"));
            return;
        }

        installationInited = true;
        Uri uri = Uri.parse("market://details?id="+ appData.packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        try {
            context.startActivity(intent);
            startHandler();
        } catch (ActivityNotFoundException e) {
            if (callback != null)
                callback.onComplete(e);
        }
    }

    protected void startHandler() {
        // The runnable runs at once, then reposts itself every 500 ms while the package is
        // missing. On success the callback gets null and the flag is cleared, which ends the loop.
        handler = new Handler(context.getMainLooper());
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (appData != null && installationInited) {
                    if (Util.isAppInstalled(context, appData.packageName)) {
                        if (callback != null)
                            callback.onComplete(null);

                        installationInited = false;
                    } else {
                        handler.postDelayed(this, 500);
                    }
                }
            }
        };

        handler.post(r);
    }

    protected void stopHandler() {
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    public Save saveState() {
        return new Save(installationInited);
    }

    public void restoreState(Save saveState) {
        // A null save restores nothing. Otherwise polling restarts, and the first run does nothing
        // if the restored flag is false.
        if (saveState != null) {
            installationInited = saveState.installationInited;
            startHandler();
        }
    }

    public void onStart() {
        startHandler();
    }

    public void onStop() {
        stopHandler();
    }

    public void onDestroy() {
        stopHandler();
        context = null;
        handler = null;
        callback = null;
    }

    public interface InstallationCallback {
        /**
         * Receives null when the install was detected, or the exception that stopped the flow.
         */
        void onComplete(Exception e);
    }

    public static class Save implements Serializable {
        /**
         * Serializable, so the flag can be stored as a Serializable value in saved state.
         */
        public final boolean installationInited;

        public Save(boolean installationInited) {
            this.installationInited = installationInited;
        }
    }
}
