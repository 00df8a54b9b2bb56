package com.mobile.bizo.ads;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.AppData.AdType;
import com.mobile.bizo.common.AppData.Type;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.ConfigDataManager.AdditionalDataDownloadConfiguration;
import com.mobile.bizo.common.ConfigDataManager.ConfigDataListener;
import com.mobile.bizo.common.DefaultAppData;
import com.mobile.bizo.common.LocaleHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.NetHelper;
import com.mobile.bizo.rating.RateActivity;
import com.mobile.bizo.widget.TextFitAggr;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Activity for managing ads ad downloading and presentation.
 * 
 * @see AppData
 */
public abstract class AdsWindowActivity extends RateActivity implements IAdManager {
	/*
	 * constants
	 */

	/**
	 * Default urls for ad data config.
	 */
	public static final String[] DEFAULT_CONFIG_ADDRESSES = new String[] { "https://" + AppLibraryApp.HOMECLOUD_IP + "/zmasowany/more_apps/ads_config.txt" };

	/** name of ads {@link SharedPreferences} */
	protected static final String ADS_PREFERENCES_NAME = "ads_preferences_2";

	/** name of ads banners dir (relative to app files dir) */
	protected static final String ADS_BANNERS_DIR_NAME = "ads";

	protected static final int ADS_DIALOG_ID = 1723948104;

	private static final String ADS_DIALOG_AD_DATA_KEY = "ads_dialog_ad_data";

	private static final String ADS_DIALOG_ONLY_DEFAULT_KEY = "ads_dialog_only_default";

	private static final String ADS_SETTINGS_PREFERENCES_NAME = "ads_settings";

	private static final String ADS_SETTINGS_HISTORY_KEY = "history";

	/*
	 * private fields
	 */

	private static ConfigDataManager adsDataManager;

	private ViewGroup adDialogMainLayout;

	private LinearLayout adDialogAdContentContainer;

	private ImageView adDialogImageView;

	private TextFitTextView adDialogTextView;

	private TextFitButton adDialogCloseButton;

	private TextFitButton adDialogInstallButton;

	private TextFitAggr adDialogButtonsAggr;

	private Dialog adDialog;

	private AdCallback adCallback;

	private AdsSettings adsSettings = new AdsSettings(2, Calendar.MINUTE, 10);

	/*
	 * public static methods
	 */

	/**
	 * Start downloading of ad data from default urls.
	 * 
	 * @deprecated Use more customize {@link #downloadAdsAsync(Application, ConfigDataListener)} instead
	 */
	@Deprecated
	public static void downloadData(Context context) {
		downloadAdsAsync(createAdsDataManager(context), null);
	}

	/**
	 * Simple helper method for starting downloading of ads config.
	 * 
	 * @param application
	 * @param listener
	 * @return true if download is started successfully
	 */
	public static boolean downloadAdsAsync(Application application, ConfigDataListener listener) {
		return downloadAdsAsync(application, listener, 0);
	}

	/**
	 * Simple helper method for starting downloading of ads config with a delay.
	 * 
	 * @param application
	 * @param listener
	 * @param delay delay before download is started (in milis)
	 * @return true if download is started successfully
	 */
	public static boolean downloadAdsAsync(Application application, final ConfigDataListener listener, long delay) {
		final ConfigDataManager manager = createAdsDataManager(application);

		// A non-positive delay starts at once. Otherwise true only means the start was posted to
		// the main looper, since the delayed call may still be skipped if a download is running by
		// then.
		if (delay <= 0) {
			return downloadAdsAsync(manager, listener);
		} else {
			Handler handler = new Handler(application.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					downloadAdsAsync(manager, listener);
				}
			}, delay);
			return true;
		}
	}

	/**
	 * Starts a download only when none is running; the listener of a skipped call is never
	 * notified, and false tells the caller so.
	 */
	private static boolean downloadAdsAsync(ConfigDataManager manager, ConfigDataManager.ConfigDataListener listener) {
		if (!manager.isDownloadInProgress()) {
			manager.downloadConfigurationAsync(listener);
			return true;
		}
		return false;
	}

	/**
	 * Gets or creates singleton {@link ConfigDataManager} for managing ads data.
	 * 
	 * @param application
	 */
	private static ConfigDataManager createAdsDataManager(Application application) {
		String[] configAddresses = null;
		if (application instanceof AppLibraryApp) {
			configAddresses = ((AppLibraryApp) application).getAdsConfigAddresses();
		} else {
			configAddresses = DEFAULT_CONFIG_ADDRESSES;
		}

		return createAdsDataManager(application.getApplicationContext(), configAddresses);
	}

	/**
	 * Gets or creates singleton {@link ConfigDataManager} for managing ads data, with default urls.
	 * 
	 * @param context
	 */
	private static ConfigDataManager createAdsDataManager(Context context) {
		return createAdsDataManager(context, DEFAULT_CONFIG_ADDRESSES);
	}

	/**
	 * Gets or creates singleton {@link ConfigDataManager} for managing ads data.
	 * 
	 * @param context
	 * @param configAddresses
	 */
	private static ConfigDataManager createAdsDataManager(Context context, String[] configAddresses) {
		// The manager is created once per process, so the context, config addresses and language
		// of the first call stay in effect for all later calls.
		if (adsDataManager == null) {
			adsDataManager = new ConfigDataManager(context, configAddresses, ADS_PREFERENCES_NAME);
			final File adsBannerDir = new File(context.getFilesDir(), ADS_BANNERS_DIR_NAME);
			// The "banner" entry of each config record is downloaded into the ads dir, and its
			// local path is stored under "banner_filepath".
			adsDataManager.getAdditionalDownloadConfigurations().add(new AdditionalDataDownloadConfiguration("banner", adsBannerDir, true) {
				@Override
				public String getDownloadFilePersistanceLabel() {
					return "banner_filepath";
				}
			});

			// The language is read once, when the manager is created, so a later language change
			// does not move the localized banner to a new id.
			final String languageName = LocaleHelper.getCurrentLanguage();
			final String langBannerId = "banner" + languageName;

			// The localized banner uses the id "banner" plus the language, and a label with the
			// same suffix, so it is kept apart from the default banner.
			adsDataManager.getAdditionalDownloadConfigurations().add(new AdditionalDataDownloadConfiguration(langBannerId, adsBannerDir, true) {
				@Override
				public String getDownloadFilePersistanceLabel() {
					return "banner_filepath" + languageName;
				}

				// Returning true keeps a missing localized banner from counting as a download
				// error.
				@Override
				public boolean onDownloadingError(Map<String, String> data) {
					// There is no localized banner file for this language - it's fine and shouldn't be reported as error
					return true;
				}

				@Override
				public File getDownloadDestinationFile(String fileName) {
					File defaultDestinationFile = super.getDownloadDestinationFile(fileName);
					// A null destination is passed on unchanged, so no file is made for it.
					if(defaultDestinationFile == null) {
						return null;
					}
					
					// Add language string as file name prefix to avoid name conflict with default files
					return new File(defaultDestinationFile.getParentFile(), languageName + "_" + defaultDestinationFile.getName());
				}
			});
		}

		return adsDataManager;
	}

	/*
	 * public methods
	 */

	/**
	 * Creates collection of default ads data.
	 * 
	 * @see AppData
	 */
	protected List<DefaultAppData> createDefaultAdsData() {
		List<DefaultAppData> result = new ArrayList<DefaultAppData>();

		result.add(new DefaultAppData(0, "", Type.MARKET, "market://details?id=com.karamba.labs.et", R.drawable.et));

		DefaultAppData d = new DefaultAppData(1, "", Type.MARKET, "market://details?id=com.mobile.bizo.videofilters", R.drawable.banner_v2art_full);
		d.setAdType(AdType.BANNERFULL);
		result.add(d);

		return result;
	}

	/**
	 * Create collection of data retrieved from downloadable configuration.
	 */
	protected List<AppData> createDownloadedAdsData() {
		AppLibraryApp libApp = null;
		if (getApplication() instanceof AppLibraryApp) {
			libApp = (AppLibraryApp) getApplication();
		}
		
		// Firebase data is used only when that config is enabled and the list is not empty;
		// otherwise the downloaded config is used, with the filter packages left out.
		if(libApp != null && libApp.isFirebaseRemoteConfigEnabled()) {
			List<AppData> dataList = libApp.getFirebaseAdWindowManager().getData();
			if(!dataList.isEmpty()) {
				return dataList;
			}
		}
		
		return AppData.fromConfigDataManager(createAdsDataManager(getApplication()), createAdsFilterPackages());
	}

	/**
	 * Tries to get random {@link AppData} with banner for specified types, from downloaded or default ads.
	 * 
	 * @param allowedTypes
	 * @param onlyDefault will not use downloaded list
	 * @return pair of app data and its banner, null in any value if there is no matching data
	 */
	protected Pair<AppData, Drawable> getRandomAdData(Set<AppData.AdType> allowedTypes, boolean onlyDefault) {

		List<AppData> allAppData;
		if (onlyDefault) {
			allAppData = new ArrayList<AppData>();
		} else {
			allAppData = createDownloadedAdsData();
		}
		// Downloaded ads are shuffled and placed before the shuffled defaults, so a default is
		// picked only when no downloaded ad of an allowed type has a banner.
		Collections.shuffle(allAppData);

		List<DefaultAppData> defaultAppData = createDefaultAdsData();
		Collections.shuffle(defaultAppData);

		allAppData.addAll(defaultAppData);

		AppData selectedAppData = null;
		Drawable selectedAppDrawable = null;

		// The first matching ad with a banner for an app that is not installed wins. If every
		// match is installed, the last match with a banner is kept, so an installed app's ad is
		// shown rather than none.
		for (AppData data : allAppData) {
			if (allowedTypes.contains(data.getAdType())) {
				Drawable drawable = data.getBannerDrawable(this);
				if (drawable == null) {
					continue;
				}
				selectedAppData = data;
				selectedAppDrawable = drawable;
				if (!isAppInstalled(this, selectedAppData.getPackageName())) {
					break;
				}
			}
		}

		// Both values are null when no ad of an allowed type has a loadable banner.
		return new Pair<AppData, Drawable>(selectedAppData, selectedAppDrawable);
	}

	/**
	 * @return set containing this app's package by default
	 */
	protected Set<String> createAdsFilterPackages() {
		Set<String> result = new HashSet<String>();
		//always filter out app itself to prevent show of ad of self
		result.add(getPackageName());
		return result;
	}

	/**
	 * Implementation is preconfigured for showing ads dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {

		switch (id) {
		case ADS_DIALOG_ID:
			adDialogMainLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.ads_window, null);
			adDialogAdContentContainer = (LinearLayout) adDialogMainLayout.findViewById(R.id.ads_content_container);
			adDialogImageView = (ImageView) adDialogMainLayout.findViewById(R.id.ads_image);
			adDialogTextView = (TextFitTextView) adDialogMainLayout.findViewById(R.id.ads_text);
			adDialogCloseButton = (TextFitButton) adDialogMainLayout.findViewById(R.id.ads_close);
			adDialogInstallButton = (TextFitButton) adDialogMainLayout.findViewById(R.id.ads_install);

			ImageView adCloseButton = (ImageView) adDialogMainLayout.findViewById(R.id.ads_close_button);

			OnClickListener closeClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(ADS_DIALOG_ID);
				}
			};

			adCloseButton.setOnClickListener(closeClickListener);
			adDialogCloseButton.setOnClickListener(closeClickListener);

			adDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			adDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			// initialize aggr
			adDialogButtonsAggr = new TextFitAggr();
			adDialogButtonsAggr.addViews(adDialogCloseButton, adDialogInstallButton);

			return adDialog;
		default:
			return super.onCreateDialog(id, args);
		}
	}

	/**
	 * Implementation is preconfigured for showing ads dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog, Bundle bndl) {
		switch (id) {
		case ADS_DIALOG_ID:

			AppData appData = null;
			Drawable drawable = null;

			// A banner from the given AppData is used only when it loads; otherwise a random
			// WINDOW ad is picked, from defaults alone if the bundle asks for that.
			if (bndl != null) {
				appData = (AppData) bndl.getSerializable(ADS_DIALOG_AD_DATA_KEY);
				if (appData != null) {
					drawable = appData.getBannerDrawable(this);
				}
			}

			Log.i("test", "appData=" + appData + ", drawable=" + drawable);

			if (appData == null || drawable == null) {
				boolean onlyDefault = false;
				if (bndl != null) {
					onlyDefault = bndl.getBoolean(ADS_DIALOG_ONLY_DEFAULT_KEY, false);
				}

				Pair<AppData, Drawable> adPair = getRandomAdData(new HashSet<AppData.AdType>(Arrays.asList(AppData.AdType.WINDOW)), onlyDefault);
				appData = adPair.first;
				drawable = adPair.second;
			}

			final String appLink = appData.getLink();
			String appText = appData.getText(this);

			final boolean hasAppText = appText != null;

			// The banner grows to at most twice its own size, within 80% of the screen width and
			// 90% of the height, or 70% when text is shown. Example: a 500x400 banner with no text
			// on a 1080x1920 screen gives maxWidth min(864, 1000) = 864 and maxHeight min(1728,
			// 800) = 800.
			final float maxWidth = Math.min(getResources().getDisplayMetrics().widthPixels * 0.8f, drawable.getIntrinsicWidth() * 2);
			final float maxHeight = Math.min(hasAppText ? getResources().getDisplayMetrics().heightPixels * 0.7f : getResources().getDisplayMetrics().heightPixels * 0.9f,
					drawable.getIntrinsicHeight() * 2);

			// The smaller ratio keeps the aspect ratio. In the example, min(864/500, 800/400) =
			// 1.728, which gives 864x691.
			float scale = Math.min(maxWidth / drawable.getIntrinsicWidth(), maxHeight / drawable.getIntrinsicHeight());

			int width = (int) (drawable.getIntrinsicWidth() * scale);
			// extra space for the text below the banner
			int height = (int) ((hasAppText ? 1.25f : 1.0f) * scale * drawable.getIntrinsicHeight());

			ViewGroup.MarginLayoutParams adDialogAdContentContainerLayoutParams = (ViewGroup.MarginLayoutParams) adDialogAdContentContainer.getLayoutParams();
			// Equal margins center the content. In the example, (1080 - 864) / 2 = 108 px on each
			// side and (1920 - 691) / 2 = 614 px above and below.
			adDialogAdContentContainerLayoutParams.leftMargin = (getResources().getDisplayMetrics().widthPixels - width) / 2;
			adDialogAdContentContainerLayoutParams.rightMargin = adDialogAdContentContainerLayoutParams.leftMargin;
			adDialogAdContentContainerLayoutParams.topMargin = (getResources().getDisplayMetrics().heightPixels - height) / 2;
			adDialogAdContentContainerLayoutParams.bottomMargin = adDialogAdContentContainerLayoutParams.topMargin;
			adDialogAdContentContainer.setLayoutParams(adDialogAdContentContainerLayoutParams);

			adDialogImageView.setImageDrawable(drawable);

			final AdCallback callback = adCallback;
			OnClickListener installClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLink));
					// The link is opened only when some activity can handle it. The dialog is
					// still closed and the click still reported when none can.
					boolean resolved = getPackageManager().queryIntentActivities(browserIntent, 0).size() > 0;
					if (resolved) {
						startActivity(browserIntent);
					}

					dismissDialog(ADS_DIALOG_ID);

					if (callback != null) {
						callback.onAdClicked(AdsWindowActivity.this);
					}
				}
			};

			// A tap anywhere on the layout counts as an install click, not just the button.
			adDialogMainLayout.setOnClickListener(installClickListener);
			adDialogInstallButton.setOnClickListener(installClickListener);

			final OnDismissListener dismissListener = new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					adDialogImageView.setImageDrawable(null);
				}
			};

			// The image is dropped on dismiss so the dialog does not hold the banner drawable
			// between showings.
			dialog.setOnDismissListener(dismissListener);
			dialog.setOnShowListener(null);

			// The callback belongs to a single showing. It is cleared here, and the default
			// dismiss listener is put back after the first close, so later showings do not report
			// to it.
			if (callback != null) {
				dialog.setOnShowListener(new OnShowListener() {
					@Override
					public void onShow(DialogInterface dialogInterface) {
						callback.onAdOpened(AdsWindowActivity.this);
					}
				});
				dialog.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						callback.onAdClosed(AdsWindowActivity.this);
						dialog.setOnDismissListener(dismissListener);
					}
				});
				adCallback = null;
			}

			// Text size is capped at 50; with no text, the view is hidden and the height above has
			// no extra 25%.
			adDialogTextView.setMaxSize(50);
			adDialogTextView.setText(appText);
			adDialogTextView.setVisibility(hasAppText ? View.VISIBLE : View.GONE);
			dialog.setContentView(adDialogMainLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			break;
		}

		// Called for every id, so subclasses' dialogs still get prepared.
		super.onPrepareDialog(id, dialog, bndl);
	}

	/** Checks if package is installed. */
	private boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Shows ads window if there has been fulfilled amount of time after last ad showing defined by {@link #getAdsSettings()}.
	 * 
	 * @return true if ad window have been shown
	 */
	public boolean showAdsWindow() {
		return showAdsWindow(false);
	}

	/**
	 * Shows ads window if there has been fulfilled amount of time after last ad showing defined by {@link #getAdsSettings()}.
	 * 
	 * @param onlyDefault
	 * @return true if ad window have been shown
	 */
	public boolean showAdsWindow(boolean onlyDefault) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(ADS_DIALOG_ONLY_DEFAULT_KEY, onlyDefault);
		return showAdsWindow(bundle);
	}

	/**
	 * @param appData
	 * @param showDirectly if true then ad data show time limit is ignored
	 * @return true if ad window have been shown
	 */
	public boolean showAdsWindow(AppData appData, boolean showDirectly) {
		// With showDirectly, the frequency limit is skipped and no history entry is written.
		Bundle bundle = new Bundle();
		bundle.putSerializable(ADS_DIALOG_AD_DATA_KEY, appData);

		if (showDirectly) {
			showDialog(ADS_DIALOG_ID, bundle);
			return true;
		}

		return showAdsWindow(bundle);
	}

	private boolean showAdsWindow(Bundle bundle) {
		// The time is recorded before showing, so this showing counts against the limit even if
		// the dialog later fails.
		if (isAdsEnabled() && canAdBeShowed(adsSettings)) {

			if (adsSettings != null) {
				addAdsSettingsHistoryEntry(adsSettings.frequency);
			}

			showDialog(ADS_DIALOG_ID, bundle);
			return true;
		}

		return false;
	}

	/**
	 * Counts showings newer than now minus timeValue of timeField; the ad is refused once
	 * frequency of them are found. With the default 2 per 10 minutes, a third call within 10
	 * minutes of two showings returns false. Null settings mean no limit.
	 */
	protected boolean canAdBeShowed(AdsSettings adsSettings) {
		if (adsSettings == null) {
			return true;
		}

		Long[] history = getAdsSettingsHistoryEntries();

		Calendar calendar = Calendar.getInstance();
		calendar.add(adsSettings.timeField, -adsSettings.timeValue);

		int count = 0;

		for (Long entry : history) {
			if (entry > calendar.getTimeInMillis()) {
				count++;
				if (count >= adsSettings.frequency) {
					return false;
				}
			}
		}

		return count >= adsSettings.frequency ? false : true;
	}

	@Override
	protected void onDestroy() {
		hideFullscreenAd();
		super.onDestroy();
	}

	/**
	 * Allows at most frequency showings in any window of timeValue units of the Calendar field
	 * timeField.
	 */
	public static class AdsSettings {

		public final int frequency;

		public final int timeField;

		public final int timeValue;

		public AdsSettings(int frequency, int timeField, int timeValue) {
			this.frequency = frequency;
			this.timeField = timeField;
			this.timeValue = timeValue;
		}

	}

	public AdsSettings getAdsSettings() {
		return adsSettings;
	}

	public void setAdsSettings(AdsSettings adsSettings) {
		this.adsSettings = adsSettings;
	}

	private SharedPreferences getAdsSettingsSharedPreferences() {
		return this.getSharedPreferences(ADS_SETTINGS_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Reads the comma-separated showing times in millis. Entries that do not parse are logged and
	 * skipped.
	 */
	private Long[] getAdsSettingsHistoryEntries() {
		SharedPreferences sp = getAdsSettingsSharedPreferences();
		String historyString = sp.getString(ADS_SETTINGS_HISTORY_KEY, "");
		String[] historyStringArray = historyString.split(",");

		List<Long> resultList = new LinkedList<Long>();
		for (int i = 0; i < historyStringArray.length; i++) {
			try {
				resultList.add(Long.parseLong(historyStringArray[i]));
			} catch (NumberFormatException e) {
				//an invalid entry
				Log.e("AdsWindowActivity", "Invalid ads settings history entry: " + historyStringArray[i]);
			}
		}

		return resultList.toArray(new Long[resultList.size()]);
	}

	/**
	 * Keeps only the newest maxentries - 1 entries and then appends now, so the list never grows
	 * past maxentries. Example: with maxentries 2 and entries [a, b, c], only c is kept, giving
	 * "c,now". When maxentries is 1, just now is kept.
	 */
	private void addAdsSettingsHistoryEntry(int maxentries) {
		Long[] entries = getAdsSettingsHistoryEntries();
		StringBuilder builder = new StringBuilder();

		// Entries are stored oldest first, so the newest are the tail.
		for (int i = Math.max(0, entries.length - maxentries + 1); i < entries.length; i++) {
			builder.append(entries[i]).append(",");
		}

		builder.append(System.currentTimeMillis());

		SharedPreferences sp = getAdsSettingsSharedPreferences();
		sp.edit().putString(ADS_SETTINGS_HISTORY_KEY, builder.toString()).apply();
	}

	/**
	 * Checks if full screen ad is available. By default this method is equal to {@link #canAdBeShowed(AdsSettings)} but you can override it of course.
	 * 
	 * @see IAdManager#isAdReady()
	 */
	@Override
	public boolean isAdReady() {
		return canAdBeShowed(adsSettings);
	}

	/**
	 * Default implementation does nothing and returns false.
	 * 
	 * @see IAdManager#loadAd()
	 */
	@Override
	public boolean loadAd() {
		return false;
	}

	/**
	 * Shows full screen ad dialog - uses {@link #showAdsWindow()}
	 */
	@Override
	public boolean showFullscreenAd() {
		return showFullscreenAd(null);
	}

	/**
	 * Shows full screen ad dialog - uses {@link #showAdsWindow()}
	 */
	@Override
	public boolean showFullscreenAd(AdCallback callback) {

		if (!isAdsEnabled()) {
			if (callback != null) {
				callback.onAdsDisabled(this);
			}
			return false;
		}

		if (!isAdReady()) {
			if (callback != null) {
				callback.onAdFailedToLoad(this);
			}
			return false;
		}

		// Must be set before showing, since onPrepareDialog reads and clears it.
		adCallback = callback;
		return showAdsWindow();
	}

	/**
	 * Hides the dialog showed with {@link #showFullscreenAd()}
	 */
	public void hideFullscreenAd() {
		// dismissDialog throws when this dialog id was never shown in this activity, which happens
		// on destroy if no ad was shown.
		try {
			dismissDialog(ADS_DIALOG_ID);
		} catch (Throwable e) {

		}
	}

	/**
	 * Subclasses can return false to turn off every ad path in this class.
	 */
	protected boolean isAdsEnabled() {
		return true;
	}

	/**
	 * Creates banner ad view from full size or text banner ads. Returns null if no ad can be obtained.
	 */
	public View createBannerAdView() {

		// Picks from full and text banners of downloaded ads first, then defaults.
		Pair<AppData, Drawable> adPair = getRandomAdData(new HashSet<AppData.AdType>(Arrays.asList(new AppData.AdType[] { AppData.AdType.BANNERFULL, AppData.AdType.BANNERTEXT })), false);

		final AppData appData = adPair.first;
		Drawable drawable = adPair.second;

		if (appData == null || drawable == null) {
			return null;
		}

		View layout = LayoutInflater.from(this).inflate(R.layout.banner_ad_layout, null);
		ImageView fullSizeBannerView = (ImageView) layout.findViewById(R.id.banner_ad_image_full);
		ViewGroup mixedLayout = (ViewGroup) layout.findViewById(R.id.banner_ad_mixed_content);
		ImageView mixedBannerView = (ImageView) layout.findViewById(R.id.banner_ad_mixed_image);
		TextFitTextView mixedTextView = (TextFitTextView) layout.findViewById(R.id.banner_ad_mixed_text);

		OnClickListener showListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				NetHelper.showPage(AdsWindowActivity.this, appData.getLink());
			}
		};

		// Only one of the two layouts is visible. Any other ad type yields null.
		if (appData.getAdType() == AdType.BANNERFULL) {
			mixedLayout.setVisibility(View.GONE);
			fullSizeBannerView.setVisibility(View.VISIBLE);
			fullSizeBannerView.setImageDrawable(drawable);
			fullSizeBannerView.setOnClickListener(showListener);
		} else if (appData.getAdType() == AdType.BANNERTEXT) {
			mixedLayout.setVisibility(View.VISIBLE);
			fullSizeBannerView.setVisibility(View.GONE);
			mixedBannerView.setImageDrawable(drawable);
			mixedTextView.setText(appData.getText(this));
			mixedLayout.setOnClickListener(showListener);
		} else {
			return null;
		}

		return layout;
	}

}
