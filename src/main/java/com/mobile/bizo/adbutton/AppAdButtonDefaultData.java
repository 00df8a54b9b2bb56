/*
 * Built-in variant whose icon, banner and text come from app resources instead of downloaded
 * files. The constructor passes nulls for links, paths, text and language map to the parent and
 * keeps resource ids instead. Text, bitmaps, validity and window data are all derived from those
 * ids.
 */
package com.mobile.bizo.adbutton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.DefaultAppData;

public class AppAdButtonDefaultData extends AppAdButtonData {
	
	protected int iconResId;
	protected int bannerResId;
	protected Integer textStringId;
	
	public AppAdButtonDefaultData(int id, AppData.Type type, String link, int iconResId, int bannerResId, int textStringId, String packageName) {
		super(id, null, null, type, link, null, null, packageName, null, null);
		this.iconResId = iconResId;
		this.bannerResId = bannerResId;
		this.textStringId = textStringId;
	}

	/**
	 * Reads the text from resources, so the per-language map is not consulted here.
	 */
	public String getText(Context context) {
		return context.getString(textStringId);
	}

	public Bitmap loadIconBitmap(Context context) {
		return BitmapFactory.decodeResource(context.getResources(), iconResId, getBitmapLoadingOptions());
	}

	public Bitmap loadBannerBitmap(Context context) {
		return BitmapFactory.decodeResource(context.getResources(), bannerResId, getBitmapLoadingOptions());
	}

	/**
	 * A resource id of 0 counts as absent; textStringId is unboxed for the comparison. A link is
	 * still required.
	 */
	@Override
	public boolean isValid() {
		boolean iconValid = true;
		if (iconResId == 0) {
			iconValid = false;
		}
		boolean bannerValid = true;
		if (bannerResId == 0) {
			bannerValid = false;
		}
		boolean textValid = true;
		if (textStringId == 0) {
			textValid = false;
		}
		return !TextUtils.isEmpty(link) && textValid && iconValid && bannerValid;
	}
	
	/**
	 * Builds DefaultAppData carrying the banner and text resource ids with an empty banner link.
	 * It uses the same 10000 id offset as the parent.
	 */
	public AppData createAdWindowData() {
		if (!isValid()) {
			return null;
		}
		DefaultAppData appData = new DefaultAppData(id + adWindowIdDiff, "", type, link, bannerResId, textStringId);
		appData.setPackageName(getPackageName());
		appData.setAdType(AppData.AdType.WINDOW);
		appData.setTextPerLanguage(textPerLanguage);
		
		return appData;
	}
	
	private static final int adWindowIdDiff = 10000;
}
