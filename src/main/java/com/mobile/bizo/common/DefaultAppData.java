package com.mobile.bizo.common;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * App data from bundled resources: the banner is a drawable resource and the text, when given, a
 * string resource, instead of downloaded files and config text.
 */
public class DefaultAppData extends AppData {

    private int bannerResId;
    /**
     * Integer rather than int, so null can mean no string resource; getText then falls back to the
     * AppData text.
     */
    private Integer textStringId;

    public DefaultAppData(int id, String bannerUrl, Type type, String link, int bannerResId) {
        this(id, bannerUrl, type, link, bannerResId, null);
    }

    public DefaultAppData(int id, String bannerUrl, Type type, String link, int bannerResId, Integer textStringId) {
        super(id, bannerUrl, type, link);
        this.bannerResId = bannerResId;
        this.textStringId = textStringId;
    }

    @Override
    public String getText(Context context) {
        return textStringId != null ? context.getString(textStringId) : super.getText(context);
    }

    @Override
    public Drawable getBannerDrawable(Context context) {
        // An unknown resource id makes getDrawable throw Resources.NotFoundException.
        return context.getResources().getDrawable(bannerResId);
    }
}
