/*
 * Builds a ConfigDataManager; it is Serializable so ContentHelper can write it into its parcel.
 */
package com.mobile.bizo.content;

import android.app.Application;

import com.mobile.bizo.common.ConfigDataManager;

import java.io.Serializable;

public interface IContentDataManagerFactory extends Serializable {
    ConfigDataManager getConfigDataManager(Application application);
}
