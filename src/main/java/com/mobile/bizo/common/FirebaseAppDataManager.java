/*
 * Turns the parsed remote entries into a list of AppData items for display, one per entry, with
 * its banner file path, link type, package, default and per-language text, and ad type. Entries
 * that fail validation, belong to an excluded package or throw while being built are skipped, so
 * the list can be shorter than the parsed list or empty.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.text.TextUtils;

import com.mobile.bizo.content.FirebaseContentManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FirebaseAppDataManager extends FirebaseContentManager {

    public FirebaseAppDataManager(Context context, String namespace, String configName) {
        super(context, namespace, configName);
        // Registers "banner" as the downloadable label, the same key getData reads from each entry
        // to find the banner file.
        setDownloadableLabels("banner");
    }

    public List<AppData> getData() {
        Set<String> excludedPackageNames = new HashSet<String>();
        // By default only the running app's own package is excluded, so the app never appears in
        // its own list.
        excludedPackageNames.add(context.getApplicationInfo().packageName);

        return getData(excludedPackageNames);
    }

    public List<AppData> getData(Set<String> excludedPackageNames) {
        List<AppData> result = new ArrayList<AppData>();

        // Ids grow only when an item is accepted, so accepted items get 0, 1, 2… with no gaps;
        // e.g. accept, reject, accept gives ids 0 and 1.
        int id = 0;
        List<Map<String, String>> parsedAppsList = getParsedParams();

        for(Map<String, String> parsedApp: parsedAppsList) {
            try {
                String bannerName = parsedApp.get("banner");
                String link = parsedApp.get("link");
                AppData.Type type = getTypeFromLink(link);

                String bannerPath = getDownloadableFile(bannerName).getAbsolutePath();
                String packageName = parsedApp.get("package");
                if (TextUtils.isEmpty(packageName)) {
                    // When the entry has no or an empty "package" value, the package is derived
                    // from the link instead.
                    packageName = getPackageFromLink(link);
                }

                String text = parsedApp.get("text");

                AppData appData = new AppData(id, bannerName, type, link);
                appData.setDefaultBannerFile(bannerPath);
                appData.setPackageName(packageName);
                appData.setDefaultText(text);

                Map<String, String> textLanguageMap = AppData.createLanguageMap("text", parsedApp);
                appData.setTextPerLanguage(textLanguageMap);

                appData.setAdType(parseAdType(parsedApp.get("adtype")));

                // The exclusion check uses the resolved package, so a link-derived package can
                // also be excluded.
                if(appData.isValid() && !excludedPackageNames.contains(packageName)) {
                    result.add(appData);
                    id++;
                }
            } catch (Throwable t) {
                Log.e("FirebaseAppDataManager", "Failed to create downloaded app data", t);
            }
        }

        return result;
    }
}
