/*
 * Sets up app-wide services for an Android application: crash reporting, tracking when the process
 * starts and stops, background downloads of ad-button and promotion content, and Firebase Remote
 * Config backed app lists. attachBaseContext installs MultiDex and, whenever Crashlytics is off,
 * starts ACRA and records the installer package. onCreate runs the initFirst hook, registers this
 * object with ProcessLifecycleOwner so start and stop times are written to the rating preferences,
 * schedules the content downloads its switches allow, and in the main process starts a Remote
 * Config fetch whose completion refreshes four Firebase managers. Most switches return false, null
 * or an empty array, so subclasses turn features on by overriding them. The manager getters build
 * their objects on first use and cache them in fields.
 */
package com.mobile.bizo.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.mobile.bizo.adbutton.AppAdButtonContentHelper;
import com.mobile.bizo.adbutton.AppAdButtonData;
import com.mobile.bizo.adbutton.AppAdButtonDefaultData;
import com.mobile.bizo.adbutton.FirebaseAppAdButtonManager;
import com.mobile.bizo.ads.AdsWindowActivity;
import com.mobile.bizo.ads.FirebaseNativeAdsManager;
import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.content.ContentHelper;
import com.mobile.bizo.moreapps.MoreAppsActivity;
import com.mobile.bizo.promotion.PromotionContentHelper;
import com.mobile.bizo.promotion.PromotionData;
import com.mobile.bizo.rating.RateActivity;
import com.mobile.bizo.social.AppFirebaseMessagingService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

public class AppLibraryApp extends Application implements LifecycleObserver {
    /**
     * Static locks for the lazy creation of the two ConfigDataManager fields; every instance
     * shares them.
     */
    protected static final Object APP_AD_BUTTON_MANAGER_LOCK = new Object();
    protected static final Object PROMOTION_MANAGER_LOCK = new Object();
    /**
     * Keys in the rating preferences holding the wall-clock millis of the last process-wide
     * ON_STOP and ON_START.
     */
    protected static final String LAST_APP_ON_STOP_KEY = "lastAppOnStop";
    protected static final String LAST_APP_ON_START_KEY = "lastAppOnStart";

    protected ConfigDataManager appAdButtonManager;
    protected ConfigDataManager promotionManager;
    protected FirebaseAppDataManager firebaseMoreAppsManager;
    protected FirebaseAppDataManager firebaseAdWindowManager;
    protected FirebaseNativeAdsManager firebaseNativeAdsManager;
    protected FirebaseAppAdButtonManager firebaseAppAdButtonManager;
    protected AppFirebaseMessagingService.AppFirebaseMessagingServiceCallback firebaseMessagingCallback;
    /**
     * Delays in milliseconds passed to startContentDownloadingService: ad buttons use the long 10
     * s delay and promotions the short 5 s one. They are mutable statics, so a change affects
     * later calls.
     */
    public static long BG_TASK_DELAY_LONG = 10000;
    public static long BG_TASK_DELAY_SHORT = 5000;
    public static long BG_TASK_DELAY_EXTRA_SHORT = 2500;

    // Keys for using more variability of firebase onboarding
    public static final String FCM_ONBOARDING_ENABLED_KEY = "onboarding_enabled";
    public static final String FCM_ONBOARDING_INTERSTITIAL_ENABLED_KEY = "onboarding_interstitial_enabled";
    public static final String FCM_ONBOARDING_TEST_ENABLED_KEY = "onboarding_test_enabled";

    public static String HOMECLOUD_IP="appserver.example";
    public static String MINTHOST_IP="203.0.113.10";

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any other setup, so an override can prepare state that later hooks read.
        initFirst();
        asyncTaskNoClassDefFoundWorkaround();
        // Observing the process lifecycle makes appInForeground and appInBackground fire once for
        // the whole app, not once per activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        firebaseMessagingCallback = createFirebaseMessagingCallback();
        cancelFirebaseJobDispatcherJobs();
        if (isAppAdButtonEnabled()) {
            checkForAppButtonAds();
        }
        if (isPromotionCheckingEnabled()) {
            checkForPromotion();
        }

        // Secondary processes skip the Remote Config fetch and the refresh of the Firebase
        // managers.
        if(Util.isMainProcess(getApplicationContext())) {
            if(isFirebaseRemoteConfigEnabled()) {
                initFirebaseRemoteConfig();
            }
        }
    }

    protected void initFirst() {
    }

    protected void cancelFirebaseJobDispatcherJobs() {
    }

    /**
     * Runs once in onCreate; with this default getFirebaseMessagingCallback returns null.
     */
    protected AppFirebaseMessagingService.AppFirebaseMessagingServiceCallback createFirebaseMessagingCallback() {
        return null;
    }

    public AppFirebaseMessagingService.AppFirebaseMessagingServiceCallback getFirebaseMessagingCallback() {
        return firebaseMessagingCallback;
    }

    /**
     * An empty array makes isPromotionCheckingEnabled false, which turns off all promotion
     * handling.
     */
    protected String[] getPromotionConfigAddresses() {
        return new String[0];
    }

    public String[] getAdsConfigAddresses() {
        return AdsWindowActivity.DEFAULT_CONFIG_ADDRESSES;
    }

    public String[] getMoreAppsConfigAddresses() {
        return MoreAppsActivity.DEFAULT_CONFIG_ADDRESSES;
    }

    public boolean isFirebaseCrashlyticsEnabled() {
        return false;
    }

    public boolean isFirebaseRemoteConfigEnabled() {
        return false;
    }

    /**
     * 6 × 60 × 60 = 21600 seconds between allowed fetches.
     */
    protected long getFirebaseRemoteConfigMinFetchIntervalInSeconds() {
        // 6 hours
        return 6 * 60L * 60L;
    }

    /**
     * Returns true as soon as the fetch has started, not when it succeeds. Returns false if the
     * Firebase SDK throws IllegalStateException, for example when no default Firebase app has been
     * set up.
     */
    protected boolean initFirebaseRemoteConfig() {
        try {
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(getFirebaseRemoteConfigMinFetchIntervalInSeconds())
                    .build();
            // The settings and defaults are applied asynchronously, before fetchAndActivate is
            // called.
            remoteConfig.setConfigSettingsAsync(configSettings);
            remoteConfig.setDefaultsAsync(getFirebaseRemoteConfigDefaults());

            // The completion listener runs on success and on failure, so the four managers refresh
            // even when the fetch fails and only cached or default values are active.
            remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(@NonNull Task<Boolean> task) {
                    getFirebaseAppAdButtonManager().updateAsync(false);
                    getFirebaseMoreAppsManager().updateAsync(false);
                    getFirebaseAdWindowManager().updateAsync(false);
                    getFirebaseNativeAdsManager().updateAsync(false);
                }
            });
            return true;
        } catch (IllegalStateException e) {
            Log.e(AppLibraryApp.class.getSimpleName(), "initFirebaseRemoteConfig failed", e);
            return false;
        }
    }

    protected Map<String, Object> getFirebaseRemoteConfigDefaults() {
        return new HashMap<>();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void appInForeground() {
        // commit writes synchronously, so the timestamp is stored before the method returns.
        SharedPreferences sp = RateActivity.getRatingPreferences(getApplicationContext());
        sp.edit().putLong(LAST_APP_ON_START_KEY, System.currentTimeMillis()).commit();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void appInBackground() {
        SharedPreferences sp = RateActivity.getRatingPreferences(getApplicationContext());
        // Same as appInForeground but under the stop key; getLastAppUseMillis compares the two
        // values.
        sp.edit().putLong(LAST_APP_ON_STOP_KEY, System.currentTimeMillis()).commit();
    }

    public Long getLastAppStopMillis() {
        SharedPreferences sp = RateActivity.getRatingPreferences(getApplicationContext());
        // -1 means no value was ever written, and the method maps it to null.
        long value = sp.getLong(LAST_APP_ON_STOP_KEY, -1);
        return value == -1 ? null : value;
    }

    public Long getLastAppStartMillis() {
        SharedPreferences sp = RateActivity.getRatingPreferences(getApplicationContext());
        long value = sp.getLong(LAST_APP_ON_START_KEY, -1);
        return value == -1 ? null : value;
    }

    /**
     * When either timestamp is missing this returns the start time, which may be null. When the
     * last start is later than the last stop, the app is in the foreground now. Example: start
     * 5000, stop 3000 gives the current time; start 2000, stop 3000 gives 3000.
     */
    public Long getLastAppUseMillis() {
        Long lastAppStart = getLastAppStartMillis();
        Long lastAppStop = getLastAppStopMillis();
        if(lastAppStart == null || lastAppStop == null)
            return lastAppStart;
        return lastAppStart > lastAppStop ? System.currentTimeMillis() : lastAppStop;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed before onCreate so classes in secondary dex files can load.
        // ACRA is set up here too, so crashes from onCreate onward are caught.
        MultiDex.install(this);

        if(isACRAEenabled()) {
            initACRA();

            // getInstallerPackageName returns null when no installer is recorded, for example for
            // sideloaded builds; that case is stored as "unknown".
            String installer = getPackageManager().getInstallerPackageName(getPackageName());
            if (installer == null)
                installer = "unknown";

            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("InstallerPackageName", installer).apply();
        }
    }

    /**
     * ACRA and Crashlytics are mutually exclusive: ACRA runs only when Crashlytics is off.
     */
    protected boolean isACRAEenabled() {
        return !isFirebaseCrashlyticsEnabled();
    }

    protected void asyncTaskNoClassDefFoundWorkaround() {
        // Loads the AsyncTask class early, from the main thread
        try {
            // Class.forName loads and initializes AsyncTask on the calling thread, which is the
            // main thread when called from onCreate. Any Throwable is ignored, so a failure here
            // never stops startup.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable e) { // ClassNotFoundException or NoClassDefFoundError
        }
    }

    protected void initACRA() {
        ACRA.init(this, configureACRA());
    }

    protected CoreConfigurationBuilder configureACRA() {
        return configureACRAFormUri();
    }

    /**
     * Builds a JSON report configuration whose HTTP sender is enabled and posts to getAcraFormUri.
     */
    protected CoreConfigurationBuilder configureACRAFormUri() {
        CoreConfigurationBuilder acraConfig = new CoreConfigurationBuilder(this)
                .setReportFormat(StringFormat.JSON);

        acraConfig.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class)
                .setUri(getAcraFormUri())
                .setEnabled(true);

        return acraConfig;
    }

    protected String getAcraFormUri() {
        return "https://collector.tracepot.com/TRACEPOT_APP_ID";
    }

    /**
     * Variant that sends reports with HTTP PUT and basic auth from databaseId and
     * databasePassword. configureACRA does not call it; an override can use it together with
     * getACRAlyzerFormUri.
     */
    protected CoreConfigurationBuilder configureACRAlyzer(String formUri, String databaseId, String databasePassword) {
        CoreConfigurationBuilder acraConfig = new CoreConfigurationBuilder(this).setReportFormat(StringFormat.JSON);

        acraConfig.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class).setUri(formUri).setHttpMethod(HttpSender.Method.PUT).setBasicAuthLogin(databaseId).setBasicAuthPassword(databasePassword).setEnabled(true);

        return acraConfig;
    }

    /**
     * Locale.US keeps the formatting the same on every device locale; cloudId becomes the second
     * path segment.
     */
    public static String getACRAlyzerFormUri(String cloudId) {
        return String.format(Locale.US, "https://%s/acralyzer/%s/_design/acra-storage/_update/report", HOMECLOUD_IP, cloudId);
    }

    /**
     * The manager and both extra download configurations are created under the lock, so the
     * manager is never built twice while another thread is inside the block.
     */
    public ConfigDataManager getAppAdButtonManager() {
        synchronized (APP_AD_BUTTON_MANAGER_LOCK) {
            if (appAdButtonManager == null) {
                ConfigDataManager.ConfigListsAddresses addresses = new ConfigDataManager.ConfigListsAddresses(getAppAdButtonConfigListsAddresses(), getAppAdButtonDefaultConfigAddresses());
                appAdButtonManager = new ConfigDataManager(getApplicationContext(), addresses, "appAdButton");
                // Adds extra downloads keyed "icon" and "banner" that save into
                // getAppAdButtonGfxDir. Each override gives the persistence label under which that
                // download's file path is stored.
                appAdButtonManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration("icon", getAppAdButtonGfxDir(), true) {
                    @Override
                    public String getDownloadFilePersistanceLabel() {
                        return "icon_filepath";
                    }
                });
                appAdButtonManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration("banner", getAppAdButtonGfxDir(), true) {
                    @Override
                    public String getDownloadFilePersistanceLabel() {
                        return "banner_filepath";
                    }
                });
            }
        }
        return appAdButtonManager;
    }

    public void checkForAppButtonAds() {
        ContentHelper helper = getAppAdButtonContentHelper();
        // getAppAdButtonContentHelper always builds a helper, but an override may return null.
        if (helper != null) {
            helper.startContentDownloadingService(this, true, BG_TASK_DELAY_LONG);
        }
    }

    public AppAdButtonContentHelper getAppAdButtonContentHelper() {
        return new AppAdButtonContentHelper(getAppAdButtonContentId());
    }

    protected int getAppAdButtonContentId() {
        return 10;
    }

    protected boolean isAppAdButtonEnabled() {
        return false;
    }

    /**
     * Chooses an ad in this order. With Remote Config enabled, it shuffles the Firebase items and
     * takes the first. If that gives nothing, it uses the downloaded config, or the built-in
     * defaults when the config is null or empty, and takes the first entry whose package is not
     * this app. It returns null when no source has a usable entry.
     */
    public AppAdButtonData getRandomAppAdButtonData() {
        AppAdButtonData ret = null;
        if(isFirebaseRemoteConfigEnabled()) {
            List<AppAdButtonData> items = getFirebaseAppAdButtonManager().getData();
            if (!items.isEmpty()) {
                // Collections.shuffle reorders the list in place, so the first item is a random
                // one.
                Collections.shuffle(items);
                ret = items.get(0);
            }
        }

        if(ret == null) {
            AppAdButtonContentHelper helper = getAppAdButtonContentHelper();
            if (helper != null) {
                List<AppAdButtonData> data = helper.parseDataFromConfig(this);
                if (data == null || data.isEmpty()) {
                    data = getAdButtonDefaultAds();
                }

                if (data != null && !data.isEmpty()) {
                    for (AppAdButtonData appaddata : data) {
                        // Skips entries for this app's own package, so an app never advertises
                        // itself from the config or default list.
                        if (!getApplicationInfo().packageName.equals(appaddata.getPackageName())) {
                            ret = appaddata;
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }

    protected File getAppAdButtonGfxDir() {
        File ret = new File(getFilesDir(), "appAdButton");
        // The mkdirs result is ignored: the directory may already exist, and the File is returned
        // either way.
        ret.mkdirs();
        return ret;
    }

    protected String[] getAppAdButtonConfigListsAddresses() {
        return new String[]{"https://" + HOMECLOUD_IP + "/zmasowany/more_apps/tattooAppAdButtonConfigList.txt"};
    }

    protected String[] getAppAdButtonDefaultConfigAddresses() {
        return new String[]{"https://" + HOMECLOUD_IP + "/zmasowany/more_apps/tattooAppAdButton.txt"};
    }

    /**
     * Two built-in entries with Play Store market links and bundled drawables and strings. They
     * are used only when the downloaded config is null or empty.
     */
    protected List<AppAdButtonData> getAdButtonDefaultAds() {
        List<AppAdButtonData> ret = new ArrayList<AppAdButtonData>();
        ret.add(new AppAdButtonDefaultData(1024, AppData.Type.MARKET, "market://details?id=" + "com.mobile.bizo.videofilters", R.drawable.ad_button_v2art, R.drawable.v2art, R.string.ad_button_v2art, "com.mobile.bizo.videofilters"));
        ret.add(new AppAdButtonDefaultData(1025, AppData.Type.MARKET, "market://details?id=" + "com.mobile.bizo.reverse", R.drawable.ad_button_reverse, R.drawable.reverse, R.string.ad_button_reverse, "com.mobile.bizo.reverse"));
        return ret;
    }

    /**
     * The four Firebase managers are created on first call and then reused; each gets its own name
     * and key string.
     */
    public FirebaseAppAdButtonManager getFirebaseAppAdButtonManager() {
        if(firebaseAppAdButtonManager == null) {
            firebaseAppAdButtonManager = new FirebaseAppAdButtonManager(getApplicationContext(), "AppAdButtonManager", "ad_button");
        }
        return firebaseAppAdButtonManager;
    }

    public FirebaseAppDataManager getFirebaseMoreAppsManager() {
        if(firebaseMoreAppsManager == null) {
            firebaseMoreAppsManager = new FirebaseAppDataManager(getApplicationContext(), "MoreAppsManager", "more_apps");
        }
        return firebaseMoreAppsManager;
    }

    public FirebaseAppDataManager getFirebaseAdWindowManager() {
        if(firebaseAdWindowManager == null) {
            firebaseAdWindowManager = new FirebaseAppDataManager(getApplicationContext(), "AdWindowManager", "ad_window");
        }
        return firebaseAdWindowManager;
    }

    public FirebaseNativeAdsManager getFirebaseNativeAdsManager() {
        if(firebaseNativeAdsManager == null) {
            firebaseNativeAdsManager = new FirebaseNativeAdsManager(getApplicationContext(), "NativeAdsManager", "native_ads");
        }
        return firebaseNativeAdsManager;
    }

    /**
     * Same locked lazy creation as getAppAdButtonManager, using the promotion config addresses.
     */
    public ConfigDataManager getPromotionManager() {
        synchronized (PROMOTION_MANAGER_LOCK) {
            if (promotionManager == null) {
                promotionManager = new ConfigDataManager(getApplicationContext(), getPromotionConfigAddresses(), "promotion");
            }
        }
        return promotionManager;
    }

    public void checkForPromotion() {
        ContentHelper helper = getPromotionContentHelper();
        if (helper != null) {
            helper.startContentDownloadingService(this, true, BG_TASK_DELAY_SHORT);
        }
    }

    /**
     * Returning null when promotions are off makes checkForPromotion and getPromotionData do
     * nothing.
     */
    public PromotionContentHelper getPromotionContentHelper() {
        if(!isPromotionCheckingEnabled()) {
            return null;
        }
        return new PromotionContentHelper(getPromotionContentId());
    }

    protected boolean isPromotionCheckingEnabled() {
        // Promotions require config addresses and notification data
        return getPromotionConfigAddresses().length > 0 && getPromotionNotificationData() != null;
    }

    protected int getPromotionContentId() {
        return 20;
    }

    public PromotionData getPromotionData() {
        PromotionContentHelper helper = getPromotionContentHelper();
        if (helper != null) {
            // Returns whatever the helper parses from the downloaded config, which may be null.
            PromotionData data = helper.parseDataFromConfig(this);
            return data;
        } else {
            return null;
        }
    }

    /**
     * With this default null, isPromotionCheckingEnabled stays false even when config addresses
     * are set.
     */
    public PromotionContentHelper.PromotionNotificationData getPromotionNotificationData() {
        return null;
    }

    public String getPrivacyPolicyUrl() {
        return "https://" + HOMECLOUD_IP + "/public/privacy-policy.html";
    }

    public String getGDPRMessage() {
        String privacyPolicyUrl = getPrivacyPolicyUrl();
        // gdpr_message_base takes four arguments in order: the two message parts, then the privacy
        // policy URL.
        return getString(R.string.gdpr_message_base, getString(R.string.gdpr_message_1), getString(R.string.gdpr_message_2), privacyPolicyUrl);
    }

    public float getAgeTermsTextHeightMult() {
        return 0.062f;
    }

    public String getGDPRAdPolicyUrl() {
        return "https://www.google.com/policies/privacy/partners/";
    }

    public void sendEvent(String name) {
        // Logs an Analytics event with no parameters.
        FirebaseAnalytics.getInstance(this).logEvent(name, null);
    }

    public boolean canShowPromotionNotification() {
        return false;
    }
}
