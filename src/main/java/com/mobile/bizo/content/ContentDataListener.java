/*
 * Callbacks a ContentHelper carries to its downloading worker; being Parcelable lets the listener
 * travel inside the helper's parcel into the worker's input data.
 */
package com.mobile.bizo.content;

import android.content.Context;
import android.os.Parcelable;

import com.mobile.bizo.common.ConfigDataManager;

import java.util.List;
import java.util.Map;

public interface ContentDataListener extends Parcelable {
    /**
     * The returned list is what the worker hands back to the ConfigDataManager in place of the
     * obtained entries.
     */
    List<Map<String, String>> onContentObtained(Context context, ConfigDataManager manager, List<Map<String, String>> entries);
    void onContentPersisted(Context context, ConfigDataManager manager, List<Map<String, String>> entries);
    void onConfigDownloadingFailed(Context context, ConfigDataManager manager);
}
