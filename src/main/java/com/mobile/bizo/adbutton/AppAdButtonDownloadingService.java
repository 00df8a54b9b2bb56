/*
 * Work framework worker for ad button downloads. It supplies AppAdButtonContentHelper.CREATOR so
 * ContentDownloadingService can rebuild the helper from a Parcel.
 */
package com.mobile.bizo.adbutton;

import android.content.Context;
import android.os.Parcelable;

import androidx.work.WorkerParameters;

import com.mobile.bizo.content.ContentDownloadingService;
import com.mobile.bizo.content.ContentHelper;

public class AppAdButtonDownloadingService extends ContentDownloadingService {
	public AppAdButtonDownloadingService(Context context, WorkerParameters params) {
		super(context, params);
	}

	@Override
	protected Parcelable.Creator<? extends ContentHelper> getContentHelperCreator() {
		return AppAdButtonContentHelper.CREATOR;
	}
}
