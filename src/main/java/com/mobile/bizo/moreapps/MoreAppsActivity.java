/*
 * Builds a screen of tappable app banners and holds the static code that downloads the list behind
 * them. The static downloadMoreAppsAsync methods start a configuration download through one lazily
 * created, shared ConfigDataManager, optionally after a delay on the main thread. onCreate takes
 * Firebase data when that is enabled and non-empty, else the manager's data, else three built-in
 * entries, and adds one centred row per entry. A tap opens the entry's link with an ACTION_VIEW
 * intent, and MoreAppsFragment reuses the static data helpers.
 */
package com.mobile.bizo.moreapps;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.DefaultAppData;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MoreAppsActivity extends Activity {
	/**
	 * Share of each banner row, out of a weight sum of 100, that the banner takes in portrait and
	 * in landscape.
	 */
	private static final int PORTRAIT_PERCENTAGE_WIDTH = 80;
	private static final int LANDSCAPE_PERCENTAGE_WIDTH = 50;
	protected static final String MORE_APPS_PREFERENCES_NAME = "more_apps_preferences_2";
	private static final String MORE_APPS_BANNERS_DIRECTORY_NAME = "more_apps";

	public final static String DEFAULT_MORE_APPS_TITLE = "More apps";
	public final static String MORE_APPS_TITLE_KEY = "more_apps_title_key";

	/**
	 * Created on the first createMoreAppsDataManager call and shared afterwards; the context and
	 * addresses given on that first call are kept, and later arguments are ignored.
	 */
	protected static ConfigDataManager moreAppsDataManager;

	public final static String[] DEFAULT_CONFIG_ADDRESSES = new String[] { "https://" + AppLibraryApp.HOMECLOUD_IP + "/zmasowany/more_apps/config.txt",
			"https://" + AppLibraryApp.HOMECLOUD_IP + "/zmasowany/more_apps/config.txt" };

	protected LinearLayout mainLayout;
	protected LinearLayout bannersLayout;
	protected TextFitTextView titleTextView;

	/**
	 * @deprecated Use downloadMoreAppsAsync() with listener
	 */
	@Deprecated
	public static void downloadData(Context context) {
		// Uses the default addresses rather than the application's own list if this call is the
		// one that creates the manager.
		ConfigDataManager manager = createMoreAppsDataManager(context);
		downloadMoreAppsAsync(manager, null);
	}

	/**
	 * Downloads more apps to be shown in more apps screen.
	 * 
	 * @return True if more apps download started, false when download is already in progress
	 */
	public static boolean downloadMoreAppsAsync(Application application, ConfigDataManager.ConfigDataListener listener) {
		return downloadMoreAppsAsync(application, listener, 0);
	}

	/**
	 * Downloads more apps to be shown in more apps screen.
	 * 
	 * @param delayMillis How long in millis to delay the download start
	 * @return True if more apps download started or was scheduled, false when download is already in progress
	 */
	public static boolean downloadMoreAppsAsync(Application application, final ConfigDataManager.ConfigDataListener listener, long delayMillis) {
		final ConfigDataManager manager = createMoreAppsDataManager(application);
		// A zero or negative delay starts at once and reports whether it started; a positive delay
		// posts to the main looper and returns true without knowing whether the later start will
		// be refused.
		if (delayMillis <= 0) {
			return downloadMoreAppsAsync(manager, listener);
		} else {
			Handler handler = new Handler(application.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					downloadMoreAppsAsync(manager, listener);
				}
			}, delayMillis);
			return true;
		}
	}

	private static boolean downloadMoreAppsAsync(ConfigDataManager manager, ConfigDataManager.ConfigDataListener listener) {
		// Refuses a second start while the shared manager is still downloading, so calls do not
		// overlap.
		if (!manager.isDownloadInProgress()) {
			manager.downloadConfigurationAsync(listener);
			return true;
		} else {
			return false;
		}
	}

	private static ConfigDataManager createMoreAppsDataManager(Application application) {
		// An AppLibraryApp may supply its own config addresses; any other Application uses the
		// defaults.
		final String[] addresses = application instanceof AppLibraryApp ? ((AppLibraryApp) application).getMoreAppsConfigAddresses()
				: DEFAULT_CONFIG_ADDRESSES;
		return createMoreAppsDataManager(application.getApplicationContext(), addresses);
	}

	private static ConfigDataManager createMoreAppsDataManager(Context context) {
		return createMoreAppsDataManager(context, DEFAULT_CONFIG_ADDRESSES);
	}

	private static ConfigDataManager createMoreAppsDataManager(Context context, String[] addresses) {
		if (moreAppsDataManager == null) {
			moreAppsDataManager = new ConfigDataManager(context, addresses, MORE_APPS_PREFERENCES_NAME);

			File filesDir = context.getFilesDir();

			// Registers one additional download keyed "banner" whose files go to the more_apps
			// folder under the app's files directory, with "banner_filepath" as its persistence
			// label; it is added only when the manager is created, so it is never registered
			// twice.
			ConfigDataManager.AdditionalDataDownloadConfiguration downloadAdditionalBannersConfig = new ConfigDataManager.AdditionalDataDownloadConfiguration("banner",
					new File(filesDir, MORE_APPS_BANNERS_DIRECTORY_NAME), true) {
				@Override
				public String getDownloadFilePersistanceLabel() {
					return "banner_filepath";
				}
			};
			moreAppsDataManager.getAdditionalDownloadConfigurations().add(downloadAdditionalBannersConfig);
		}

		return moreAppsDataManager;
	}

	protected List<DefaultAppData> createDefaultMoreAppsData() {
		return createDefaultMoreAppsData(this);
	}
	
	/**
	 * Fallback list when no downloaded data exists: three market links with bundled banner
	 * drawables, ids 0 to 2 in the order they are shown.
	 */
	static List<DefaultAppData> createDefaultMoreAppsData(Activity activity) {
		List<DefaultAppData> defaultAppDataList = new ArrayList<DefaultAppData>();

		DefaultAppData eTeacherDefaultData = new DefaultAppData(0, "", AppData.Type.MARKET, "market://details?id=com.karamba.labs.et",
				R.drawable.eteacher);
		DefaultAppData eyeColorDefaultData = new DefaultAppData(1, "", AppData.Type.MARKET, "market://details?id=bizo.eye.colorBooth",
				R.drawable.eyecolor);
		DefaultAppData colorHypeDefaultData = new DefaultAppData(2, "", AppData.Type.MARKET, "market://details?id=com.mobile.bizo.coloreffect",
				R.drawable.coloreffect);

		defaultAppDataList.add(eTeacherDefaultData);
		defaultAppDataList.add(eyeColorDefaultData);
		defaultAppDataList.add(colorHypeDefaultData);

		return defaultAppDataList;
	}

	protected List<AppData> createDownloadedMoreAppsData() {
		return createDownloadedMoreAppsData(this);
	}

	public static List<AppData> createDownloadedMoreAppsData(Activity activity) {
		AppLibraryApp appLibraryApplication = activity.getApplication() instanceof AppLibraryApp ? (AppLibraryApp) activity.getApplication() : null;
		// Firebase data is used only when the app is an AppLibraryApp with remote config enabled
		// and the list is non-empty; otherwise the config manager's data is used, which creates
		// the shared manager if no download has run before.
		if (appLibraryApplication != null && appLibraryApplication.isFirebaseRemoteConfigEnabled()) {
			List<AppData> moreAppsData = appLibraryApplication.getFirebaseMoreAppsManager().getData();
			if (!moreAppsData.isEmpty()) {
				return moreAppsData;
			}
		}
		
		return AppData.fromConfigDataManager(createMoreAppsDataManager(activity.getApplication()), createMoreAppsFilterPackages(activity));
	}

	protected Set<String> createMoreAppsFilterPackages() {
		return createMoreAppsFilterPackages(this);
	}

	/**
	 * Holds only this app's own package name and is passed to AppData.fromConfigDataManager as the
	 * filter set.
	 */
	static Set<String> createMoreAppsFilterPackages(Activity activity) {
		Set<String> filterPackages = new HashSet<String>();
		filterPackages.add(activity.getPackageName());
		return filterPackages;
	}

	private void showPage(String address) {
		Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(address));
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
		// startActivity throws ActivityNotFoundException when nothing handles the link, so the
		// intent is started only if at least one activity resolves it; otherwise the tap does
		// nothing.
		if (list.size() > 0) {
			startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_apps);

		mainLayout = (LinearLayout) findViewById(R.id.more_apps_layout);

		// The title comes from the MORE_APPS_TITLE_KEY extra; a missing extras bundle or key falls
		// back to the default title.
		Bundle bundle = getIntent().getExtras();
		String title = null;
		if (bundle != null) {
			title = bundle.getString(MORE_APPS_TITLE_KEY);
		}
		if (title == null) {
			title = DEFAULT_MORE_APPS_TITLE;
		}

		titleTextView = (TextFitTextView) findViewById(R.id.more_apps_title);
		titleTextView.setText(title);

		bannersLayout = (LinearLayout) findViewById(R.id.more_apps_bannersLayout);

		List<AppData> moreAppsData = createDownloadedMoreAppsData();
		// A null or empty downloaded list switches to the built-in defaults.
		List<? extends AppData> dataList = moreAppsData != null && !moreAppsData.isEmpty() ? moreAppsData : createDefaultMoreAppsData();
		
		int percentageWidth;
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			percentageWidth = LANDSCAPE_PERCENTAGE_WIDTH;
		} else {
			percentageWidth = PORTRAIT_PERCENTAGE_WIDTH;
		}
		
		for (final AppData appData : dataList) {
			LinearLayout innerLayout = new LinearLayout(MoreAppsActivity.this);
			bannersLayout.addView(innerLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			innerLayout.setOrientation(LinearLayout.HORIZONTAL);
			innerLayout.setGravity(Gravity.CENTER);
			// With weight sum 100, zero width and weight percentageWidth, the banner takes that
			// percent of the row, centred: a 1000 px portrait row gives an 800 px banner, and a
			// 1000 px landscape row gives 500 px.
			innerLayout.setWeightSum(100);

			final StrechableImageView bannerImageView = new StrechableImageView(this);
			innerLayout.addView(bannerImageView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, percentageWidth));
			bannerImageView.setImageDrawable(appData.getBannerDrawable(getApplicationContext()));
			bannerImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPage(appData.getLink());
				}
			});
		}
	}
}
