/*
 * Reads the ad button entries stored by the content downloader and turns each config map into an
 * AppAdButtonData, skipping entries whose package the caller excludes. It is built from a config
 * URL resource id and an AppAdButtonManagerFactory. It gives ContentHelper the worker class and
 * tag it asks for. Being Parcelable, it can be rebuilt from a Parcel through CREATOR.
 * createLanguageMap is also used by FirebaseAppAdButtonManager to collect per-language texts.
 */
package com.mobile.bizo.adbutton;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.work.ListenableWorker;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.content.ContentHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AppAdButtonContentHelper extends ContentHelper implements Parcelable {
	private static final long serialVersionUID = 1L;

	public static final String ENTRY_ICON_LINK_LABEL = "icon";
	public static final String ENTRY_BANNER_LINK_LABEL = "banner";
	public static final String ENTRY_TYPE_LABEL = "type";
	public static final String ENTRY_LINK_LABEL = "link";
	public static final String ENTRY_ICON_FILEPATH_LABEL = "icon_filepath";
	public static final String ENTRY_BANNER_FILEPATH_LABEL = "banner_filepath";
	public static final String ENTRY_PACKAGE_LABEL = "package";
	public static final String ENTRY_TEXT_LABEL = "text";

	public AppAdButtonContentHelper(int configUrlResId) {
		super(configUrlResId, new AppAdButtonManagerFactory());
	}

	public AppAdButtonContentHelper(Parcel in) {
		super(in);
	}
	
	@Override
	protected Class<? extends ListenableWorker> getContentDownloadingJobService() {
		return AppAdButtonDownloadingService.class;
	}

	/**
	 * Excludes only the running app's own package, so the app is never offered as an ad of itself.
	 */
	public List<AppAdButtonData> parseDataFromConfig(Application app) {
		Set<String> appsHandledByCrossPromo = new HashSet<String>();
		appsHandledByCrossPromo.add(app.getApplicationInfo().packageName);
		return parseDataFromConfig(app, appsHandledByCrossPromo);
	}

	/**
	 * Ids count only kept entries, so they stay dense: for entries A, the own package, then B, the
	 * results get ids 0 and 1.
	 */
	public List<AppAdButtonData> parseDataFromConfig(Application app, Set<String> appsHandledByCrossPromo) {
		ConfigDataManager cdm = getContentDataManager(app);

		List<AppAdButtonData> data = new ArrayList<AppAdButtonData>();
		int id = 0;

		List<Map<String, String>> configEntries = cdm.fromSharedPreferences();
		for (Map<String, String> configEntry : configEntries) {
			try {
				String iconLink = configEntry.get(ENTRY_ICON_LINK_LABEL);
				String bannerLink = configEntry.get(ENTRY_BANNER_LINK_LABEL);
				String typeString = configEntry.get(ENTRY_TYPE_LABEL);
				// Uppercasing in Locale.US keeps locale-specific case rules from changing letters
				// in the enum name; a missing type throws NullPointerException and an unknown one
				// IllegalArgumentException, both caught below.
				AppData.Type type = AppData.Type.valueOf(typeString.toUpperCase(Locale.US));
				String link = configEntry.get(ENTRY_LINK_LABEL);
				String iconFilePath = configEntry.get(ENTRY_ICON_FILEPATH_LABEL);
				String bannerFilePath = configEntry.get(ENTRY_BANNER_FILEPATH_LABEL);
				String packageName = configEntry.get(ENTRY_PACKAGE_LABEL);
				String text = configEntry.get(ENTRY_TEXT_LABEL);
				Map<String, String> textPerLanguage = createLanguageMap(ENTRY_TEXT_LABEL, configEntry);
				
				AppAdButtonData next = new AppAdButtonData(id, iconLink, bannerLink, type, link, iconFilePath, bannerFilePath, packageName, text, textPerLanguage);
				// The entry object is built before this check, so an excluded entry still costs
				// nothing in ids but has been fully parsed.
				if (!appsHandledByCrossPromo.contains(packageName)) {
					data.add(next);
					id++;
				}
			} catch (Throwable t) {
				Log.e("AppAdButtonContentHelper", "Failed to create downloaded app ad button data", t);
			}
		}
		return data;
	}
	
	/**
	 * Every key starting with prefix is included, the prefix itself too, mapping to the empty key:
	 * with prefix "text", keys "text", "textPL" and "text_de" become "", "pl" and "_de";
	 * lowercasing uses the default locale.
	 */
	static Map<String, String> createLanguageMap(String prefix, Map<String, String> map) {
		Map<String, String> languagesContent = new HashMap<>();
		for (Map.Entry<String, String> e : map.entrySet()) {
			if (e.getKey().startsWith(prefix)) {
				String language = e.getKey().substring(prefix.length()).toLowerCase();
				languagesContent.put(language, e.getValue());
			}
		}
		return languagesContent;
	}

	@Override
	protected String getContentDownloadingJobTag() {
		return "AppAdButtonContentHelper";
	}

	/**
	 * Used by AppAdButtonDownloadingService to recreate the helper passed to the worker.
	 */
	public static final Parcelable.Creator<AppAdButtonContentHelper> CREATOR = new Creator<AppAdButtonContentHelper>() {
		@Override
		public AppAdButtonContentHelper createFromParcel(Parcel source) {
			return new AppAdButtonContentHelper(source);
		}

		@Override
		public AppAdButtonContentHelper[] newArray(int size) {
			return new AppAdButtonContentHelper[size];
		}
	};
}
