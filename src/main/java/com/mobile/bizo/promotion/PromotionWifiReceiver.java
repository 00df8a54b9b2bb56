/*
 * Wifi receiver whose base class logic runs on the promotion content helper, taken from the
 * application context, which must be an AppLibraryApp.
 */
package com.mobile.bizo.promotion;

import android.content.Context;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.content.AbstractContentWifiReceiver;
import com.mobile.bizo.content.ContentHelper;

public class PromotionWifiReceiver extends AbstractContentWifiReceiver {

	@Override
	public ContentHelper getContentHelper(Context context) {
		return ((AppLibraryApp) context.getApplicationContext()).getPromotionContentHelper();
	}

}
