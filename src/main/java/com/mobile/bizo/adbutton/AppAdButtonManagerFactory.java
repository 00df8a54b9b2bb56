package com.mobile.bizo.adbutton;

import android.app.Application;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.content.IContentDataManagerFactory;

import java.io.Serializable;

/**
 * Provides the app ad button config data manager to the content downloading job.
 */
public class AppAdButtonManagerFactory implements IContentDataManagerFactory, Serializable {
	private static final long serialVersionUID = 1L;

	@Override
	public ConfigDataManager getConfigDataManager(Application app) {
		// The cast requires the Application to be an AppLibraryApp, or a ClassCastException is
		// thrown.
		AppLibraryApp libApp = (AppLibraryApp) app;
		return libApp.getAppAdButtonManager();
	}
}
