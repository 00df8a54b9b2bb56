/*
 * Application class that installs multidex and sets up ACRA crash reporting as the base context is
 * attached. It stores the installer package name in the default preferences and creates a
 * preference-backed logger whose preferences name is attached to crash reports.
 */
package com.mobile.bizo.fiszki;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDex;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.LoggerSP;

import org.acra.config.CoreConfigurationBuilder;

public class FiszkiApp extends AppLibraryApp {

  protected static final String LOGGER_PREFERENCES_NAME = "loggerPreferences";

  private LoggerSP logger;

  public LoggerSP getLogger() {
    return logger;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    asyncTaskNoClassDefFoundWorkaround();

    // The logger gets the same preferences name that configureACRA attaches to crash reports.
    logger = new LoggerSP(getApplicationContext(), LOGGER_PREFERENCES_NAME, 200);
    getLogger().log("FiszkiApp onCreate");
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    MultiDex.install(this); // call install as soon as attachBaseContext is ready

    // Runs after MultiDex.install, which must come before any class from a secondary dex file is
    // loaded.
    this.initACRA();

    String installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
    // Stored as "unknown" when the platform reports no installer.
    if (installerPackageName == null) {
      installerPackageName = "unknown";
    }

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    prefs.edit().putString("InstallerPackageName", installerPackageName).apply();
  }

  @Override
  protected CoreConfigurationBuilder configureACRA() {
    return configureACRAlyzer(getACRAlyzerFormUri("acra-lingogames"), "ACRA_USERNAME", "ACRA_PASSWORD")
            .setAdditionalSharedPreferences(LOGGER_PREFERENCES_NAME);
  }

  @Override
  public String getPrivacyPolicyUrl() {
    return Configuration.PRIVACY_POLICY_PAGE;
  }

  @Override
  protected boolean isACRAEenabled() {
    return true;
  }
}
