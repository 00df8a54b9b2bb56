/*
 * Sends a report to Firebase Crashlytics: it logs logcat, copies each custom log as a prefixed
 * custom key and shortens long values, then records the exception.
 */
package com.mobile.bizo.common;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;

public class CrashlyticsLogger extends AcraLogger {

    public CrashlyticsLogger(String customDataPrefix) {
        super(customDataPrefix);
    }

    @Override
    public void sendReport(Throwable exception) {
        LogcatCrashlytics.logLogcat();

        // Locking customLogs keeps the map steady while it is iterated.
        synchronized (customLogs) {
            String dataValue;
            for(Map.Entry<String, String> log : customLogs.entrySet()) {
                dataValue = log.getValue();

                // if maxCustomDataStartLength and maxCustomDataEndLength are set then cut log data when it's longer than maxCustomDataStartLength+maxCustomDataEndLength
                if(maxCustomDataStartLength > 0 && maxCustomDataEndLength > 0) {
                    // For example, with start 100 and end 50, a 400-character value keeps its
                    // first 100 characters, then " ...... ", then its last 50.
                    if(dataValue.length() > (maxCustomDataStartLength+maxCustomDataEndLength)) {
                        dataValue = dataValue.substring(0, maxCustomDataStartLength) +
                                " ...... " +
                                dataValue.substring(dataValue.length() - maxCustomDataEndLength);
                    }
                }
                FirebaseCrashlytics.getInstance().setCustomKey(customDataPrefix + log.getKey(), dataValue);
            }
        }
        // A null exception is replaced so that something is always recorded.
        FirebaseCrashlytics.getInstance().recordException(exception != null ? exception : new RuntimeException("Unknown exception"));
    }
}
