/*
 * Reads typed values from Firebase Remote Config for a key, returning the caller's default instead
 * whenever the app reports remote config disabled or the stored string is empty. The numeric
 * getters also return the default when the string does not parse.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Wrapper for FCM config get methods. Returns the given default value when remote config
 * is disabled, the value is empty or it cannot be parsed.
 */
public class FirebaseHelper {
    public static Long getFCMLong(Context context, String key, Long defaultValue) {
        // The application context must be an AppLibraryApp; any other application class makes this
        // cast throw.
        final AppLibraryApp appLibraryApp = (AppLibraryApp)context.getApplicationContext();

        if(appLibraryApp.isFirebaseRemoteConfigEnabled()) {
            String stringValue = FirebaseRemoteConfig.getInstance().getString(key);
            // An empty string counts as "no remote value", so the default wins.
            if (!TextUtils.isEmpty(stringValue)) {
                try {
                    // NumberFormatException is a RuntimeException, so e.g. "1.5" or "abc" falls
                    // through to the default rather than throwing.
                    return Long.parseLong(stringValue);
                } catch (RuntimeException e) {
                }
            }
        }

        return defaultValue;
    }

    public static Double getFCMDouble(Context context, String key, Double defaultValue) {
        final AppLibraryApp appLibraryApp = (AppLibraryApp)context.getApplicationContext();

        if(appLibraryApp.isFirebaseRemoteConfigEnabled()) {
            String stringValue = FirebaseRemoteConfig.getInstance().getString(key);
            if (!TextUtils.isEmpty(stringValue)) {
                try {
                    // Accepts forms such as "1.5" or "1e3"; anything unparseable returns the
                    // default.
                    return Double.parseDouble(stringValue);
                } catch (RuntimeException e) {
                }
            }
        }

        return defaultValue;
    }

    public static Boolean getFCMBoolean(Context context, String key, Boolean defaultValue) {
        final AppLibraryApp appLibraryApp = (AppLibraryApp)context.getApplicationContext();

        if(appLibraryApp.isFirebaseRemoteConfigEnabled()) {
            String stringValue = FirebaseRemoteConfig.getInstance().getString(key);
            if (!TextUtils.isEmpty(stringValue)) {
                // Unlike the numeric getters, the string is not parsed here; the value comes from
                // Remote Config's own getBoolean for the same key.
                return FirebaseRemoteConfig.getInstance().getBoolean(key);
            }
        }

        return defaultValue;
    }

    public static String getFCMString(Context context, String key, String defaultValue) {
        final AppLibraryApp appLibraryApp = (AppLibraryApp)context.getApplicationContext();

        if(appLibraryApp.isFirebaseRemoteConfigEnabled()) {
            String stringValue = FirebaseRemoteConfig.getInstance().getString(key);
            if (!TextUtils.isEmpty(stringValue)) {
                // Any non-empty remote string is returned as is, with no trimming.
                return stringValue;
            }
        }
        return defaultValue;
    }
}
