/*
 * Holds one promoted-app entry read from stored config: link, link type, package, ad type, and
 * default and per-language banner URL, banner file path and text. fromConfigDataManager turns each
 * stored config map into an AppData, builds the per-language maps from keys that begin with a
 * label, and drops entries whose package is excluded. The getters for banner URL, banner file and
 * text pick the current language's value, then the value under the "" key, then the default.
 * isValid also checks that the default banner file exists on disk.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AppData implements Serializable {

    /**
     * Used both as the key of the default banner URL and as the prefix of its per-language keys.
     */
    public static final String BANNER_LABEL = "banner";
    private String bannerUrl;
    private String bannerFilepath;

    public static final String BANNER_FILEPATH_LABEL = "banner_filepath";
    private Map<String, String> bannerFilepathPerLanguage = new HashMap<String, String>();

    public static final String LINK_LABEL = "link";
    private String link;

    public static final String TYPE_LABEL = "type";
    private Type type;

    public static final String PACKAGE_LABEL = "package";
    private String packageName;

    public static final String TEXT_LABEL = "text";
    private String text;
    private Map<String, String> textPerLanguage = new HashMap<String, String>();

    public static final String AD_TYPE_LABEL = "adtype";
    private AdType adType;

    private Map<String, String> bannerUrlPerLanguage = new HashMap<String, String>();
    
    /**
     * Set by fromConfigDataManager to the entry's position among the kept entries.
     */
    private int id;

    public enum Type {
        MARKET, WEBPAGE, INVALID
    }

    public enum AdType {
        BANNERTEXT, BANNERFULL, WINDOW
    }

    public AppData(int id) {
        this.id = id;
    }

    public AppData(int id, String bannerUrl, Type type, String link) {
        this.id = id;
        this.bannerUrl = bannerUrl;
        this.type = type;
        this.link = link;
    }

    public int getId() {
        return id;
    }

    public String getBannerUrl() {
        return getLocalizedString(bannerUrlPerLanguage, bannerUrl);
    }

    public Type getType() {
        return type;
    }

    public String getLink() {
        return link;
    }

    public String getBannerFile() {
        return getLocalizedString(bannerFilepathPerLanguage, bannerFilepath);
    }

    public void setDefaultBannerFile(String bannerFile) {
        this.bannerFilepath = bannerFile;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * An unset or unparsed ad type is reported as WINDOW.
     */
    public AdType getAdType() {
        if(adType == null) {
            return AdType.WINDOW;
        } else {
            return adType;
        }
    }

    public void setAdType(AdType adType) {
        this.adType = adType;
    }

    public String getText(Context context) {
        return getLocalizedString(textPerLanguage, text);
    }

    public void setDefaultText(String text) {
        this.text = text;
    }

    /**
     * These setters replace the whole map; a null map makes the matching getter return the default
     * value.
     */
    public void setTextPerLanguage(Map<String, String> textPerLanguage) {
        this.textPerLanguage = textPerLanguage;
    }

    public void setBannerUrlPerLanguage(Map<String, String> bannerUrlPerLanguage) {
        this.bannerUrlPerLanguage = bannerUrlPerLanguage;
    }

    public void setBannerFilepathPerLanguage(Map<String, String> bannerFilepathPerLanguage) {
        this.bannerFilepathPerLanguage = bannerFilepathPerLanguage;
    }

    /**
     * Valid only if the link, the default banner URL and the default banner path are non-empty,
     * that path exists as a file, and text is present. Only the default fields are checked, not
     * the per-language ones.
     */
    public boolean isValid() {
        boolean isBannerValid = !TextUtils.isEmpty(bannerUrl) && !TextUtils.isEmpty(bannerFilepath) && new File(bannerFilepath).exists();

        // Text may be missing only when the ad type field is BANNERFULL; a null ad type field,
        // which getAdType reports as WINDOW, still needs text.
        boolean isTextValid = text != null || adType == AdType.BANNERFULL;

        boolean result = !TextUtils.isEmpty(link) && isTextValid && isBannerValid;

        return result;
    }

    private String getLocalizedString(Map<String, String> perLanguage, String defaultValue) {
        if(perLanguage == null) {
            return defaultValue;
        }

        // Lookup order: exact language key, then the "" key (which createLanguageMap fills from
        // the bare, unsuffixed config key), then the default value.
        final String language = LocaleHelper.getCurrentLanguage();

        String result = perLanguage.get(language);

        if(result == null) {
            result = perLanguage.get("");
        }

        if(result == null) {
            return defaultValue;
        }

        return result;
    }

    public Drawable getBannerDrawable(Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false decodes the file at its stored pixel size, with no density scaling.
        options.inScaled = false;

        Bitmap bmp;
        try {
            bmp = BitmapFactory.decodeFile(getBannerFile(), options);
        } catch(OutOfMemoryError error) {
            // After an OutOfMemoryError the decode is retried once with inSampleSize 2, which
            // halves width and height (a quarter of the pixels).
            options.inSampleSize = 2;
            bmp = BitmapFactory.decodeFile(getBannerFile(), options);
        }
        return new BitmapDrawable(context.getResources(), bmp);
    }

    /**
     * Reads the entries already stored in shared preferences; nothing is downloaded here. The link
     * prefix sets the type unless a "type" key names one, which is upper-cased and matched to an
     * enum constant. The excluded set must not be null.
     */
    public static List<AppData> fromConfigDataManager(ConfigDataManager dataManager, Set<String> excludedPackageSet) {
        List<Map<String, String>> config = dataManager.fromSharedPreferences();

        List<AppData> result = new ArrayList<AppData>();

        // adId grows only for kept entries, so ids in the result run 0, 1, 2 with no gaps for
        // excluded ones.
        int adId = 0;
        for(Map<String, String> adEntry : config) {
            try {
                String adBanner = adEntry.get(BANNER_LABEL);
                String adLink = adEntry.get(LINK_LABEL);
                Type adType = getTypeFromLink(adLink);

                if(adEntry.containsKey(TYPE_LABEL)) {
                    String adTypeStr = adEntry.get(TYPE_LABEL);
                    adType = Type.valueOf(adTypeStr.toUpperCase(Locale.US));
                }

                String defaultFilePath = adEntry.get(BANNER_FILEPATH_LABEL);
                String adPackage = adEntry.get(PACKAGE_LABEL);
                String adText = adEntry.get(TEXT_LABEL);

                AppData ad = new AppData(adId, adBanner, adType, adLink);
                ad.setDefaultBannerFile(defaultFilePath);
                ad.setPackageName(adPackage);
                ad.setDefaultText(adText);
                ad.setBannerUrlPerLanguage(createLanguageMap(BANNER_LABEL, adEntry));
                ad.setTextPerLanguage(createLanguageMap(TEXT_LABEL, adEntry));
                ad.setBannerFilepathPerLanguage(createLanguageMap(BANNER_FILEPATH_LABEL, adEntry));

                AdType adAdType = parseAdType(adEntry.get(AD_TYPE_LABEL));
                ad.setAdType(adAdType);

                if(!excludedPackageSet.contains(adPackage)) {
                    result.add(ad);
                    ++adId;
                }
            } catch(Throwable ex) {
                Log.e(AppData.class.getSimpleName(), "Failed to create downloaded app data", ex);
            }
        }

        return result;
    }

    /**
     * Keys starting with the prefix are added with the prefix removed and the rest lower-cased:
     * with prefix "text", "textDE" becomes "de" and "text" becomes "". Any key with the prefix
     * matches, so with prefix "banner" the key "banner_filepath" is also added, under "_filepath".
     */
    public static Map<String, String> createLanguageMap(String prefix, Map<String, String> adEntry) {
        Map<String, String> result = new HashMap<String, String>();

        for(Map.Entry<String, String> entry : adEntry.entrySet()) {
            if(entry.getKey().startsWith(prefix)) {
                result.put(entry.getKey().substring(prefix.length()).toLowerCase(), entry.getValue());
            }
        }

        return result;
    }

    protected static Type getTypeFromLink(String link) {
        // "http" also covers "https" links; a null link throws NullPointerException, which the
        // loop in fromConfigDataManager catches.
        if(link.startsWith("market")) {
            return Type.MARKET;
        } else if(link.startsWith("http")) {
            return Type.WEBPAGE;
        }

        return Type.INVALID;
    }

    /**
     * A null, empty or unrecognised value gives WINDOW, matching getAdType's fallback.
     */
    protected static AdType parseAdType(String adTypeStr) {
        try {
            if(!TextUtils.isEmpty(adTypeStr)) {
                return AdType.valueOf(adTypeStr.toUpperCase(Locale.US));
            }
        } catch(Throwable e) {
        }

        return AdType.WINDOW;
    }
}
