/*
 * Holds one native ad's display data and decides whether the ad is usable and where a click should
 * lead. Text, description, image URL and image file each have a default value plus a per-language
 * map. getLocalizedString resolves these by trying the current language, then the "" key, then the
 * default. createLanguageMap builds those maps from flat key/value entries. fromConfigDataManager
 * builds a filtered list from entries kept in shared preferences, reading icon and image paths
 * from their stored "_filepath" keys.
 */
package com.mobile.bizo.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.LocaleHelper;
import com.mobile.bizo.common.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Native ad data: text, icon, package/link, image filepath, description, per language labels
 */
public class NativeAdData {

    public final static String ICON_LABEL = "icon";
    public final static String ICON_FILEPATH_LABEL = ICON_LABEL + "_filepath";
    public final static String TEXT_LABEL = "text";
    public final static String URL_LABEL = "url";
    public final static String PACKAGE_LABEL = "package";
    public final static String DESCRIPTION_LABEL = "description";
    public final static String URL_LINK_LABEL = "link";
    public final static String IMAGE_LABEL = "image";
    public final static String IMAGE_FILEPATH_LABEL = IMAGE_LABEL + "_filepath";
    public final static String LINK_FORMAT = "market://details?id=%s";

    /**
     * Language specific data, keyed by language
     */
    private Map<String, String> textPerLanguage = new HashMap<>();
    private Map<String, String> descriptionPerLanguage = new HashMap<>();
    private Map<String, String> imageUrlPerLanguage = new HashMap<>();
    private Map<String, String> imageFilepathPerLanguage = new HashMap<>();

    private int id;
    /**
     * Default storage for value if there are no translations
     */
    private String text;
    private String iconUrl;
    private String iconFilepath;
    private String packageName;
    private String url;

    /**
     * Default storage for image url file
     * Default storage for image file
     */
    private String imageUrl;
    private String imageFilepath;

    /**
     * Default storage for description
     */
    private String description;

    public NativeAdData(int id) {
        this.id = id;
    }

    public NativeAdData(int id, String text, String iconUrl, String packageName, String url) {
        this.id = id;
        this.text = text;
        this.iconUrl = iconUrl;
        this.packageName = packageName;
        this.url = url;
    }

    /**
     * An ad is usable in either of two modes: as a Play Store app or as an external link.
     */
    public boolean isValid() {
        return isValidApp() || isValidExternal();
    }

    /**
     * Application can be opened in Google Play
     * @return if data are correct for this mode
     */
    public boolean isValidApp() {
        // App mode also needs the icon file to exist on disk, so an ad whose icon file is missing
        // is not a valid app ad.
        return text != null && iconUrl != null && !TextUtils.isEmpty(iconFilepath) && new File(iconFilepath).exists() && packageName != null;
    }

    /**
     * External url link is valid
     * @return if data are correct for this mode
     */
    public boolean isValidExternal() {
        // External mode needs only text and a URL. The icon may be absent, and NativeAdsComposer
        // then hides the icon view.
        return text != null && url != null;
    }

    public int getId() {
        return id;
    }

    public String getText(Context c) {
        return getLocalizedString(textPerLanguage, text);
    }

    public void setDefaultText(String text) {
        this.text = text;
    }

    public void setTextPerLanguage(Map<String, String> textPerLanguage) {
        this.textPerLanguage = textPerLanguage;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getIconFile() {
        return iconFilepath;
    }

    public void setIconFilepath(String filePath) {
        this.iconFilepath = filePath;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * App mode takes priority when both modes apply, so a valid app ad links to the Play Store
     * even if it also has a URL. Null means neither mode is satisfied.
     */
    public String getLink() {
        // If our app is linked
        if (isValidApp()) {
            return String.format(Locale.US, LINK_FORMAT, getPackageName());
        }
        // If the external link is added
        else if (isValidExternal()) {
            return url;
        }
        // Not enough data
        return null;
    }

    public String getImageUrl() {
        return getLocalizedString(imageUrlPerLanguage, imageUrl);
    }

    public void setImageUrlPerLanguage(Map<String, String> imageUrlPerLanguage) {
        this.imageUrlPerLanguage = imageUrlPerLanguage;
    }

    /**
     * The file path follows the same lookup order as getImageUrl, so when both maps are built from
     * the same keys, the chosen file matches the chosen URL's language.
     */
    public String getImageFile() {
        return getLocalizedString(imageFilepathPerLanguage, imageFilepath);
    }

    public void setDefaultImageFile(String imageFile) {
        this.imageFilepath = imageFile;
    }

    public void setImageFilepathPerLanguage(Map<String, String> imageFilepathPerLanguage) {
        this.imageFilepathPerLanguage = imageFilepathPerLanguage;
    }

    public String getDescription(Context c) {
        return getLocalizedString(descriptionPerLanguage, description);
    }

    public void setDefaultDescription(String description) {
        this.description = description;
    }

    public void setDescriptionPerLanguage(Map<String, String> descriptionPerLanguage) {
        this.descriptionPerLanguage = descriptionPerLanguage;
    }

    /**
     * Generic method to get translation from HashMap or default value otherwise
     * @param map translations
     * @param defaultValue default value
     * @return map[currentLanguage], map[""] or defaultValue otherwise
     */
    protected String getLocalizedString(Map<String, String> map, String defaultValue) {
        // Example: with language "pl" and the map {"": "Hi", "de": "Hallo"}, there is no "pl"
        // entry, so the "" entry "Hi" is returned. The default is used only when neither key
        // exists.
        String result = map.get(LocaleHelper.getCurrentLanguage());
        if (result == null) {
            result = map.get("");
        }
        return result != null ? result : defaultValue;
    }

    public Drawable getIconDrawable(Context c) {
        return getDrawable(c, getIconFile());
    }

    public Drawable getImageDrawable(Context c) {
        return getDrawable(c, getImageFile());
    }

    protected Drawable getDrawable(Context c, String file) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Turns off density scaling, so the bitmap keeps its file's pixel size.
        opts.inScaled = false;
        Bitmap b = BitmapFactory.decodeFile(file, opts);

        // When decodeFile yields no bitmap, this returns null instead of a drawable, which callers
        // treat as "no image".
        return b == null ? null : new BitmapDrawable(c.getResources(), b);
    }

    /**
     * Works like FirebaseNativeAdsManager.getData, except that icon and image file paths come from
     * stored "_filepath" keys instead of being downloaded.
     */
    public static List<NativeAdData> fromConfigDataManager(ConfigDataManager manager, Set<String> packageBlackList) {
        List<Map<String, String>> parsedParams = manager.fromSharedPreferences();
        List<NativeAdData> result = new ArrayList<>();

        int id = 0;
        for (Map<String, String> tmp : parsedParams) {
            try{
                String text = tmp.get(NativeAdData.TEXT_LABEL);
                String iconUrl = tmp.get(NativeAdData.ICON_LABEL);
                String packageName = tmp.get(NativeAdData.PACKAGE_LABEL);

                String url = tmp.get(NativeAdData.URL_LABEL);

                // Prefers the "url" key and falls back to "link" only when url is empty or
                // missing.
                if(TextUtils.isEmpty(url)) {
                    url = tmp.get(NativeAdData.URL_LINK_LABEL);
                }

                NativeAdData adData = new NativeAdData(id, text, iconUrl, packageName, url);
                adData.setDefaultText(text);
                adData.setTextPerLanguage(NativeAdData.createLanguageMap(NativeAdData.TEXT_LABEL, tmp));
                adData.setIconFilepath(tmp.get(NativeAdData.ICON_FILEPATH_LABEL));
                adData.setDefaultDescription(tmp.get(NativeAdData.DESCRIPTION_LABEL));
                adData.setDescriptionPerLanguage(NativeAdData.createLanguageMap(NativeAdData.DESCRIPTION_LABEL, tmp));
                adData.setImageUrlPerLanguage(NativeAdData.createLanguageMap(NativeAdData.IMAGE_LABEL, tmp));
                adData.setDefaultImageFile(tmp.get(NativeAdData.IMAGE_FILEPATH_LABEL));
                adData.setImageFilepathPerLanguage(NativeAdData.createLanguageMap(NativeAdData.IMAGE_FILEPATH_LABEL, tmp));

                // Applies the same validity and blacklist filter and the same gap-free id
                // numbering as FirebaseNativeAdsManager.getData. A failure inside the try skips
                // just that entry.
                if (adData.isValid() && !packageBlackList.contains(packageName)) {
                    result.add(adData);
                    id++;
                }
            } catch (Throwable e) {
                Log.e("NativeAdData", "Failed to create downloaded native ad data", e);
            }
        }
        return result;
    }

    /**
     * For each key starting with label, map the lowercased rest of the key to its value
     * @param label prefix for message
     * @param message map of translations
     * @return per language map
     */
    public static Map<String, String> createLanguageMap(String label, Map<String, String> message) {
        // Example: label "text" with keys "text", "textPL" and "textde" gives {"": ..., "pl": ...,
        // "de": ...}. The bare label maps to the "" key, which getLocalizedString uses as its
        // second choice. Any key that starts with the label is included.
        HashMap<String, String> result = new HashMap<>();
        for (Map.Entry<String, String> e : message.entrySet()) {
            if (e.getKey().startsWith(label)) {
                result.put(e.getKey().substring(label.length()).toLowerCase(), e.getValue());
            }
        }
        return result;
    }
}
