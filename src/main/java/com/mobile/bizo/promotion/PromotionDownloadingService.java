/*
 * WorkManager worker that reuses ContentDownloadingService's download logic for promotions by
 * returning PromotionContentHelper.CREATOR as the content helper creator the base class asks for.
 */
package com.mobile.bizo.promotion;

import android.content.Context;
import android.os.Parcelable;

import androidx.work.WorkerParameters;

import com.mobile.bizo.content.ContentDownloadingService;
import com.mobile.bizo.content.ContentHelper;

/**
 * Promotion downloader
 */
public class PromotionDownloadingService extends ContentDownloadingService {

	public PromotionDownloadingService(Context appContext, WorkerParameters params) {
		super(appContext, params);
	}

	@Override
	protected Parcelable.Creator<? extends ContentHelper> getContentHelperCreator() {
		return PromotionContentHelper.CREATOR;
	}

}
