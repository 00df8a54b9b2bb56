/*
 * Holds the package name and display name of an app to promote, parsed from a remote config string
 * of the form name;package. Parsing returns null when the string is empty, has fewer than two
 * parts, or has an empty package part.
 */
package com.mobile.bizo.rewards;

import android.text.TextUtils;

public class InstallRewardAppData {

    public final String packageName;
    public final String appName;

    public InstallRewardAppData(String packageName, String appName) {
        this.packageName = packageName;
        this.appName = appName;
    }

    public static InstallRewardAppData fromFirebaseConfigValue(String firebaseConfigValue) {
        if (TextUtils.isEmpty(firebaseConfigValue))
            return null;

        String[] array = firebaseConfigValue.split(";");
        if (array.length < 2)
            return null;

        // The package is the second part and the name is the first, and any later parts are
        // ignored. For example " My App ; com.example.app" gives the name "My App" and the package
        // "com.example.app" after trimming.
        String packageName = array[1];
        String appName = array[0];

        if (TextUtils.isEmpty(packageName))
            return null;

        packageName = packageName.trim();
        if (!TextUtils.isEmpty(appName))
            appName = appName.trim();

        return new InstallRewardAppData(packageName, appName);
    }
}
