/*
 * Compile-time settings for the app: the learned language, the codes of the supported languages,
 * identifiers for the ad, Batch and billing services, the resource server URLs, the scoreboard app
 * and the privacy policy page. Several values are built from host constants in AppLibraryApp.
 */
package com.mobile.bizo.fiszki;

import com.mobile.bizo.common.AppLibraryApp;

public class Configuration {
	public static final boolean PRONUNCIATION_AVAILABLE = true;
	public static final String LEARNED_LANGUAGE = "EN";
	/**
	 * Language codes, one per supported language. LEARNED_LANGUAGE is kept separately from this
	 * list.
	 */
	public static final String[] LANGUAGES = new String[] { "PTBR", "DE", "ES", "FR", "RU", "PL", "PT", "DA", "FI", "NB", "IT", "SV", "NL" };

	public static final String BATCH_KEY = "YOUR_BATCH_KEY";
	
	public static final String ADMOB_BANER = "YOUR_ADMOB_BANNER_ID";
	public static final String ADMOB_SMART_BANER = "YOUR_ADMOB_SMART_BANNER_ID";
	public static final String ADMOB_FULLSCREEN_BANER = "YOUR_ADMOB_FULLSCREEN_BANNER_ID";

	public static final String BASE64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	public static final String KEY_UNLOCK_APP_NAME = "Fiszki";

	/**
	 * An empty list of addresses.
	 */
	public static final String[] RESOURCES_SERVERS_LIST_ADDRESSES = new String[] {};
	/**
	 * Two base URLs, one over HTTPS and one over HTTP, built from AppLibraryApp host constants.
	 * Both share the same resource path and end with a slash.
	 */
	public static final String[] DEFAULT_RESOURCES_SERVERS = new String[] { "https://" + AppLibraryApp.HOMECLOUD_IP + "/fiszki/resources1.2.1/", "http://" + AppLibraryApp.MINTHOST_IP + "/fiszki/resources1.2.1/" };

	public static final ScoreboardManager.ScoreboardApp SCOREBOARD_APP = ScoreboardManager.ScoreboardApp.ENGLISH;

	public static final String PRIVACY_POLICY_PAGE = "https://" + AppLibraryApp.HOMECLOUD_IP + "/public/privacy-policy.html";
}
