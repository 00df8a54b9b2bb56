/*
 * Logs each line both to the SharedPreferences log and to Crashlytics. Constructing one also
 * installs the logcat-on-crash handler, and a Crashlytics failure only produces a warning.
 */
package com.mobile.bizo.common;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class LoggerSPCrashlytics extends LoggerSP  {
    public LoggerSPCrashlytics(Context context, String preferencesName, int maxEntriesSize) {
        super(context, preferencesName, maxEntriesSize);

        LogcatCrashlytics.install();
    }

    @Override
    public synchronized void log(String text) {
        super.log(text);

        try {
            FirebaseCrashlytics.getInstance().log(text);
        } catch (RuntimeException e) {
            Log.w("LoggerSPCrashlytics", "Logging failed", e);
        }
    }
}
