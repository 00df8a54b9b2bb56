package com.mobile.bizo.ads;

import android.content.Context;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.LocaleHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Downloads native ads data (including icons and images) from config addresses and
 * provides a list of fallback default native ads.
 */
public class NativeAdsManager {
	protected static final String PREFERENCES_NAME_PREFIX = "native_ads_local_preferences";
	protected static final String DOWNLOAD_DIRECTORY_NAME_PREFIX = "native_ads_local";
	
	/*
	 * Default addresses where native ads data can be found
	 */
	public static final String[] DEFAULT_CONFIG_ADDRESSES = new String[] { 
		"https://" + AppLibraryApp.HOMECLOUD_IP + "/reklamyNatywne/native_ads_config.txt" };

	protected Context context;
	protected int id;
	protected ConfigDataManager configDataManager;

	/**
	 * Adds three extra downloads that share one directory under the app's files dir. They are
	 * registered here, before any download can start, because downloads begin only in
	 * downloadDataAsync.
	 */
	public NativeAdsManager(final Context context, final int id, String[] configAddresses) {
		this.context = context;
		this.id = id;
		configDataManager = new ConfigDataManager(context, configAddresses, true, getPreferencesName());

		final File downloadDestinationDir = new File(context.getFilesDir(), DOWNLOAD_DIRECTORY_NAME_PREFIX);

		// Download icon data
		configDataManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration("icon", downloadDestinationDir, true) {
			@Override
			public String getDownloadFilePersistanceLabel() {
				return "icon_filepath";
			}

			@Override
			public boolean onDownloadingError(Map<String, String> dataMap) {
				// False when the entry has a "package" key, true otherwise. Both image handlers
				// always return true.
				return !dataMap.containsKey("package");
			}
		});

		// Download image data
		configDataManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration("image", downloadDestinationDir, true) {
			@Override
			public String getDownloadFilePersistanceLabel() {
				return "image_filepath";
			}
			
			@Override
			public boolean onDownloadingError(Map<String, String> dataMap) {
				return true;
			}
			
		});

		// Download language specific image data
		final String languageName = LocaleHelper.getCurrentLanguage();
		// For a language value of "de" this gives the data type "imagede" and the persistence
		// label "image_filepathde".
		final String extraDataType = "image" + languageName;
		configDataManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration(extraDataType, downloadDestinationDir, true) {
			@Override
			public String getDownloadFilePersistanceLabel() {
				return "image_filepath" + languageName;
			}
			
			@Override
			public File getDownloadDestinationFile(String url) {
				File superFile = super.getDownloadDestinationFile(url);
				if (superFile == null) {
					return null;
				}
				
				// The language prefix keeps localized images apart from the plain image in the
				// shared directory, e.g. "ad.png" becomes "de_ad.png". A null destination from the
				// base class is returned unchanged.
				return new File(superFile.getParentFile(), languageName + "_" + superFile.getName());
			}
			
			@Override
			public boolean onDownloadingError(Map<String, String> dataMap) {
				return true;
			}
		});
	}

	protected String getPreferencesName() {
		// The id keeps the preferences of several managers apart, e.g. id 2 gives
		// "native_ads_local_preferences2".
		return PREFERENCES_NAME_PREFIX + id;
	}

	protected String getDownloadDirName() {
		return DOWNLOAD_DIRECTORY_NAME_PREFIX + id;
	}
	
	/**
	 * Firebase data is used only when the application is an AppLibraryApp with remote config
	 * enabled and the data is non-empty. Otherwise config data is used, filtered by
	 * createFilterPackages.
	 */
	protected List<NativeAdData> createDownloadedNativeAdData() {
		AppLibraryApp app = null;
		if (context.getApplicationContext() instanceof AppLibraryApp) {
			app = (AppLibraryApp)context.getApplicationContext();
		}
		
		// Use Firebase remote config native ads if it is enabled and there is data available
		if (app != null && app.isFirebaseRemoteConfigEnabled()) {
			// getData must not return null here. An empty list falls through to the config data.
			List<NativeAdData> data = app.getFirebaseNativeAdsManager().getData();
			if (!data.isEmpty()) {
				return data;
			}
		}
		
		// Use default method if firebase remote config native ads is not enabled or data is empty
		return NativeAdData.fromConfigDataManager(configDataManager, createFilterPackages());
	}

	/**
	 * Returns a new mutable set on each call, so subclasses can add packages to the result of
	 * super.
	 */
	protected Set<String> createFilterPackages() {
		Set<String> result = new HashSet<String>();
		// Filter out ads for this application itself
		result.add(context.getPackageName());
		return result;
	}

	/**
	 * Fallback used by the adapter when no downloaded data exists. Returns a new list on each
	 * call, because the adapter shuffles it in place. The tattoo entry has no image and no
	 * description.
	 */
	protected List<DefaultNativeAdData> createDefaultNativeAdData() {
		List<DefaultNativeAdData> result = new ArrayList<DefaultNativeAdData>();

		// eTeacher
		result.add(new DefaultNativeAdData(0, R.string.native_ad_eteacher_title, R.drawable.native_ad_eteacher_icon, "com.karamba.labs.et",
				R.drawable.native_ad_eteacher_image, null));
		
		// VVC
		result.add(new DefaultNativeAdData(0, R.string.native_ad_vvc_title, R.drawable.native_ad_vvc_icon, "com.mobile.bizo.videovoicechanger", null,
				R.string.native_ad_vvc_description));
		
		// Tattoo
		result.add(new DefaultNativeAdData(0, R.string.native_ad_tattoo_title, R.drawable.native_ad_tattoo_icon, "com.mobile.bizo.tattoo.two"));

		return result;
	}

	/*
	 * Downloads data from configuration files provided using addresses set in NativeAdsManager constructor.
	 * Returns false if a download is already in progress.
	 */
	public boolean downloadDataAsync(final ConfigDataManager.ConfigDataListener listener) {
		// When busy, returns false and never passes this listener on, so it gets no callback for
		// this call.
		if (!configDataManager.isDownloadInProgress()) {
			configDataManager.downloadConfigurationAsync(listener);
			return true;
		}
		return false;
	}
}
