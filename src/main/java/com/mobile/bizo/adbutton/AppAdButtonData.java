/*
 * Holds one ad button entry: icon and banner links with their local file paths, the ad type, the
 * target link, a package name and a text with per-language variants. Text is resolved for the
 * current language, falling back to the empty-key variant and then to the plain text.
 * getTextWithHighlightedAd shades the part up to the first colon. isValid requires a link, a text,
 * and both an icon and a banner whose files exist. createAdWindowData turns a valid entry into
 * window-ad AppData whose id is offset by 10000.
 */
package com.mobile.bizo.adbutton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.LocaleHelper;

import java.io.File;
import java.util.Locale;
import java.util.Map;

public class AppAdButtonData {
	
	protected int id;
	protected String iconLink;
	protected String bannerLink;
	protected String iconFilepath;
	protected String bannerFilepath;
	protected AppData.Type type;
	protected String link;
	protected String text;
	/**
	 * Keyed as produced by createLanguageMap, so the empty key holds the text stored under the
	 * unsuffixed label.
	 */
	protected Map<String, String> textPerLanguage;
	protected String packageName;
	
	public AppAdButtonData(int id, String iconLink, String bannerLink, AppData.Type type, String link, String iconFilepath, String bannerFilepath, String packageName, String text, Map<String, String> textPerLanguage) {
		this.id = id;
		this.iconLink = iconLink;
		this.bannerLink = bannerLink;
		this.type = type;
		this.link = link;
		this.iconFilepath = iconFilepath;
		this.bannerFilepath = bannerFilepath;
		this.packageName = packageName;
		this.text = text;
		this.textPerLanguage = textPerLanguage;
	}
	
	
	@Override
	public String toString() {
		return "AppAdButtonData{" +
				"id=" + id +
				", iconLink='" + iconLink + '\'' +
				", type=" + type +
				", link='" + link + '\'' +
				", iconFilepath='" + iconFilepath + '\'' +
				", bannerFilepath='" + bannerFilepath + '\'' +
				", packageName='" + packageName + '\'' +
				", text='" + text + '\'' +
				", textPerLanguage=" + textPerLanguage +
				'}';
	}


	public int getId() {
		return id;
	}

	public String getIconLink() {
		return iconLink;
	}

	public String getBannerLink() {
		return bannerLink;
	}

	public AppData.Type getType() {
		return type;
	}

	public String getLink() {
		return link;
	}

	public String getIconFilepath() {
		return iconFilepath;
	}
	
	public String getBannerFilepath() {
		return bannerFilepath;
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * Resolves through getLocalizedString; AppAdButtonDefaultData overrides this to read a string
	 * resource instead.
	 */
	public String getText(Context context) {
		return getLocalizedString(textPerLanguage, text);
	}

	/**
	 * Uppercasing happens before the colon search, using the default locale. Example: "New:
	 * Puzzle" becomes "NEW: PUZZLE", the colon is at index 3, and the span covers indices 0 to 4,
	 * exclusive, so "NEW:" is highlighted. A null text yields an empty SpannableString.
	 */
	public SpannableString getTextWithHighlightedAd(Context context, boolean uppercase) {
		String text = getText(context);
		if (text != null && uppercase) {
			text = text.toUpperCase(Locale.getDefault());
		}

		SpannableString spannableText = new SpannableString(text != null ? text : "");
		if (!TextUtils.isEmpty(text)) {
			int endIndex = text.indexOf(':');
			if (endIndex >= 0) {
				// Half-transparent yellow background.
				BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(Color.argb(128, 255, 255, 0));
				spannableText.setSpan(backgroundColorSpan, 0, endIndex + 1, 0);
			}
		}
		return spannableText;
	}

	/**
	 * Lookup order is current language, then the empty key, then defaultString, so an unsuffixed
	 * text entry beats the plain text field only when both exist.
	 */
	private String getLocalizedString(Map<String, String> textPerLanguage, String defaultString) {
		String textToLoad = textPerLanguage.get(LocaleHelper.getCurrentLanguage());
		textToLoad = textToLoad == null ? textPerLanguage.get("") : textToLoad;
		return textToLoad == null ? defaultString : textToLoad;
	}

	public Bitmap loadIconBitmap(Context context) {
		return BitmapFactory.decodeFile(getIconFilepath(), getBitmapLoadingOptions());
	}

	public Bitmap loadBannerBitmap(Context context) {
		return BitmapFactory.decodeFile(getBannerFilepath(), getBitmapLoadingOptions());
	}
	
	/**
	 * inScaled false keeps the decoded bitmap at its stored pixel size rather than scaling it for
	 * screen density.
	 */
	protected BitmapFactory.Options getBitmapLoadingOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;

		return options;
	}
	
	/**
	 * Both images are required and must already exist on disk; the text may be empty but not null.
	 */
	public boolean isValid() {
		boolean iconValid = true;
		if (TextUtils.isEmpty(iconLink) || TextUtils.isEmpty(iconFilepath) || !new File(iconFilepath).exists()) {
			iconValid = false;
		}
		boolean bannerValid = true;
		if (TextUtils.isEmpty(bannerLink) || TextUtils.isEmpty(bannerFilepath) || !new File(bannerFilepath).exists()) {
			bannerValid = false;
		}
		boolean textValid = true;
		if (text == null) {
			textValid = false;
		}
		return !TextUtils.isEmpty(link) && textValid && iconValid && bannerValid;
	}
	
	/**
	 * Returns null for an invalid entry, so callers must check. Button id 2 becomes window id
	 * 10002.
	 */
	public AppData createAdWindowData() {
		if (!isValid()) {
			return null;
		}
		AppData appData = new AppData(id + adWindowIdDiff, bannerLink, type, link);
		appData.setDefaultBannerFile(bannerFilepath);
		appData.setPackageName(getPackageName());
		appData.setAdType(AppData.AdType.WINDOW);
		appData.setDefaultText(text);
		appData.setTextPerLanguage(textPerLanguage);
		
		return appData;
	}
	
	private static final int adWindowIdDiff = 10000;
}
