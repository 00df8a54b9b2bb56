/*
 * Turns parsed remote-config entries into NativeAdData objects whose icon and image files have
 * been downloaded by the FirebaseContentManager base. Text, description and image are each read as
 * a default value plus per-language variants, keyed by the suffix after the label. Entries that
 * are invalid or whose package is blacklisted are dropped.
 */
package com.mobile.bizo.ads;

import android.content.Context;
import android.text.TextUtils;

import com.mobile.bizo.common.LocaleHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.content.FirebaseContentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds native ad data from remote content, with ad icons and images downloaded to local files
 */
public class FirebaseNativeAdsManager extends FirebaseContentManager {
    public FirebaseNativeAdsManager(Context c, String id, String paramsNamePrefix) {
        super(c, id, paramsNamePrefix);
        // Registers the icon, default image and current-language image labels for download, so
        // getDownloadableFile can map their URLs to local files. For example, with language "PL"
        // the third label is "imagepl".
        setDownloadableLabels(NativeAdData.ICON_LABEL, NativeAdData.IMAGE_LABEL, NativeAdData.IMAGE_LABEL + LocaleHelper.getCurrentLanguage().toLowerCase());
    }

    /**
     * Provide native data list excluding this app's own package
     * @return ad data list
     */
    public List<NativeAdData> getData() {
        // Blacklists this app's own package, so its own listing is filtered out of the result.
        Set<String> idsBlackList = new HashSet<>();
        idsBlackList.add(context.getApplicationInfo().packageName);

        return getData(idsBlackList);
    }

    /**
     * Provide native data list with package filter
     * @param packageBlackList package filter
     * @return ad data list
     */
    public List<NativeAdData> getData(Set<String> packageBlackList) {
        List<Map<String, String>> parsedParams = getParsedParams();
        List<NativeAdData> result = new ArrayList<>();

        // Ids are assigned in sequence only to accepted entries, so the ids in the result run
        // 0..n-1 with no gaps even when entries are skipped.
        int id = 0;
        for (Map<String, String> tmp : parsedParams) {
            try {
                String text = tmp.get(NativeAdData.TEXT_LABEL);
                String linkUrl = tmp.get(NativeAdData.URL_LINK_LABEL);
                String iconUrl = tmp.get(NativeAdData.ICON_LABEL);
                String iconFile = getDownloadableFile(iconUrl).getAbsolutePath();

                String imageUrl = tmp.get(NativeAdData.IMAGE_LABEL);
                String imageFile = null;
                // The image is optional: an empty or missing image URL leaves the default image
                // file null.
                if(!TextUtils.isEmpty(imageUrl)) {
                    imageFile = getDownloadableFile(imageUrl).getAbsolutePath();
                }

                String packageName = tmp.get(NativeAdData.PACKAGE_LABEL);

                // When no explicit package is given, it is derived from the link via
                // getPackageFromLink.
                if(TextUtils.isEmpty(packageName)) {
                    packageName = getPackageFromLink(linkUrl);
                }

                NativeAdData adData = new NativeAdData(id, text, iconUrl, packageName, linkUrl);
                adData.setDefaultText(text);
                adData.setTextPerLanguage(NativeAdData.createLanguageMap(NativeAdData.TEXT_LABEL, tmp));
                adData.setIconFilepath(iconFile);
                adData.setDefaultDescription(tmp.get(NativeAdData.DESCRIPTION_LABEL));
                adData.setDescriptionPerLanguage(NativeAdData.createLanguageMap(NativeAdData.DESCRIPTION_LABEL, tmp));

                Map<String, String> imageUrlPerLanguage = NativeAdData.createLanguageMap(NativeAdData.IMAGE_LABEL, tmp);
                adData.setImageUrlPerLanguage(imageUrlPerLanguage);
                adData.setDefaultImageFile(imageFile);

                // Maps each language key of the image URLs to its downloaded file path, so
                // getImageFile picks a file in the same language order that getImageUrl uses.
                Map<String, String> imageFileperLanguage = new HashMap<>();
                for(Map.Entry<String, String> e : imageUrlPerLanguage.entrySet()) {
                    imageFileperLanguage.put(e.getKey(), getDownloadableFile(e.getValue()).getAbsolutePath());
                }
                adData.setImageFilepathPerLanguage(imageFileperLanguage);

                if (adData.isValid() && !packageBlackList.contains(packageName)) {
                    result.add(adData);
                    id++;
                }
            } catch (Throwable e) {
                Log.e("FirebaseNativeAdsManager", "Failed to create downloaded native ad data", e);
            }
        }
        return result;
    }
}
