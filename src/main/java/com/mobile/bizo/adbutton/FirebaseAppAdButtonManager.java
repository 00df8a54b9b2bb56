/*
 * Builds ad button entries from config parameters obtained through FirebaseContentManager. The
 * constructor marks the icon and banner columns as downloadable. getData maps each link to its
 * local file and derives the type, and the package when it is absent, from the link. It then drops
 * invalid entries and excluded packages. Unlike AppAdButtonContentHelper, no type field is read.
 */
package com.mobile.bizo.adbutton;

import android.content.Context;
import android.text.TextUtils;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.content.FirebaseContentManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FirebaseAppAdButtonManager extends FirebaseContentManager {
	public FirebaseAppAdButtonManager(Context context, String defaultConfigFilename, String newConfigFilename) {
		super(context, defaultConfigFilename, newConfigFilename);
		setDownloadableLabels(AppAdButtonContentHelper.ENTRY_ICON_LINK_LABEL, AppAdButtonContentHelper.ENTRY_BANNER_LINK_LABEL);
	}

	public List<AppAdButtonData> getData() {
		Set<String> appsHandledByCrossPromo = new HashSet<>();
		appsHandledByCrossPromo.add(context.getApplicationInfo().packageName);
		return getData(appsHandledByCrossPromo);
	}

	public List<AppAdButtonData> getData(Set<String> appsHandledByCrossPromo) {
		List<AppAdButtonData> data = new ArrayList<>();
		int id = 0;

		List<Map<String, String>> configEntries = getParsedParams();
		for (Map<String, String> configEntry : configEntries) {
			try {
				String iconLink = configEntry.get(AppAdButtonContentHelper.ENTRY_ICON_LINK_LABEL);
				String bannerLink = configEntry.get(AppAdButtonContentHelper.ENTRY_BANNER_LINK_LABEL);
				String link = configEntry.get(AppAdButtonContentHelper.ENTRY_LINK_LABEL);
				AppData.Type type = getTypeFromLink(link);
				// Path where the download for this link is kept; isValid later checks that the
				// file exists, so entries whose images have not arrived yet are skipped.
				String iconFilePath = getDownloadableFile(iconLink).getAbsolutePath();
				String bannerFilePath = getDownloadableFile(bannerLink).getAbsolutePath();
				String packageName = configEntry.get(AppAdButtonContentHelper.ENTRY_PACKAGE_LABEL);
				// The package label is optional; an empty or missing value falls back to what the
				// link yields.
				if (TextUtils.isEmpty(packageName)) {
					packageName = getPackageFromLink(link);
				}
				String text = configEntry.get(AppAdButtonContentHelper.ENTRY_TEXT_LABEL);
				Map<String, String> textPerLanguage = AppAdButtonContentHelper.createLanguageMap(AppAdButtonContentHelper.ENTRY_TEXT_LABEL, configEntry);
				
				AppAdButtonData next = new AppAdButtonData(id, iconLink, bannerLink, type, link, iconFilePath, bannerFilePath, packageName, text, textPerLanguage);
				// Invalid entries are skipped before ids are assigned, so they use no id.
				if (!next.isValid()) {
					continue;
				}
				if (!appsHandledByCrossPromo.contains(packageName)) {
					data.add(next);
					id++;
				}
			} catch (Throwable t) {
				Log.e("FirebaseAppAdButtonManager", "Failed to create downloaded app ad button data", t);
			}
		}

		return data;
	}
}
