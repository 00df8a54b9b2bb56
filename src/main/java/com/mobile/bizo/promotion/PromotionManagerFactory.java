/*
 * Supplies the promotion ConfigDataManager by casting the Application to AppLibraryApp and asking
 * it for its promotion manager, so any other Application type throws ClassCastException.
 */
package com.mobile.bizo.promotion;

import android.app.Application;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.content.IContentDataManagerFactory;

import java.io.Serializable;

public class PromotionManagerFactory implements IContentDataManagerFactory, Serializable {
	private static final long serialVersionUID = 1L;

	@Override
	public ConfigDataManager getConfigDataManager(Application app) {
		return ((AppLibraryApp) app).getPromotionManager();
	}
}
