/*
 * Native ad entry whose text, icon, optional image and optional description come from Android
 * resource IDs instead of downloaded files. It overrides the base getters so that each one reads
 * the given Context's resources on every call.
 */
package com.mobile.bizo.ads;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class DefaultNativeAdData extends NativeAdData {

    private int textId;
    private int iconResId;
    private Integer imageResId;
    private Integer descriptionId;

    public DefaultNativeAdData(int id, int textId, int iconResId, String packageName) {
        this(id, textId, iconResId, packageName, null, null);
    }

    /**
     * Passes empty strings for the base text, icon URL and link, so those base fields are
     * non-null. The overridden getText and getIconDrawable below never read them.
     */
    public DefaultNativeAdData(int id, int textId, int iconResId, String packageName, Integer resImageId, Integer resDescriptionId) {
        super(id, "", "", packageName, "");
        this.textId = textId;
        this.iconResId = iconResId;
        this.setImageResId(resImageId);
        this.setDescriptionId(resDescriptionId);
    }

    /**
     * Add image
     */
    public void setImageResId(Integer resImageId) {
        this.imageResId = resImageId;
    }

    /**
     * Add description
     */
    public void setDescriptionId(Integer resDescriptionId) {
        this.descriptionId = resDescriptionId;
    }

    @Override
    public String getText(Context c) {
        return c.getString(textId);
    }

    @Override
    public Drawable getIconDrawable(Context c) {
        return c.getResources().getDrawable(iconResId);
    }

    /**
     * Provide image based on resource id
     */
    @Override
    public Drawable getImageDrawable(Context c) {
        // A null image ID yields null, and NativeAdsComposer treats that as "no image", showing
        // the description instead.
        if (imageResId != null) {
            return c.getResources().getDrawable(imageResId);
        }
        return null;
    }

    /**
     * Provide description based on resource id
     */
    @Override
    public String getDescription(Context c) {
        if (descriptionId != null) {
            return c.getString(descriptionId);
        }
        return null;
    }
}
