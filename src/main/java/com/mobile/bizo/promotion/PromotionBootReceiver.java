/*
 * Each received broadcast first goes through the base content receiver, then, when the application
 * supplies both a promotion helper and current promotion data, the promotion notification alarm is
 * scheduled again; getContentHelper hands the base class that same application-held helper.
 */
package com.mobile.bizo.promotion;

import android.content.Context;
import android.content.Intent;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.content.AbstractContentBootReceiver;
import com.mobile.bizo.content.ContentHelper;

public class PromotionBootReceiver extends AbstractContentBootReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		
		PromotionContentHelper pch = ((AppLibraryApp) context.getApplicationContext()).getPromotionContentHelper();
		PromotionData data = ((AppLibraryApp) context.getApplicationContext()).getPromotionData();
		if(pch != null && data != null){
			pch.schedulePromotionNotification(context, data);
		}
	}

	@Override
	public ContentHelper getContentHelper(Context context) {
		return ((AppLibraryApp) context.getApplicationContext()).getPromotionContentHelper();
	}

}
