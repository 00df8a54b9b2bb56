package com.mobile.bizo.block;

import android.app.ProgressDialog;
import android.content.Context;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds block actions per object name, parsed from config entries that ConfigDataManager keeps in
 * shared preferences and can refresh by download.
 */
public class BlockManager {

    /**
     * Separator used to split fetched string into actions.
     */
    public static final String ACTION_SEPARATOR = ",";

    /**
     * Default name of preferences that will be used to store downloaded entries.
     */
    public static final String DEFAULT_BLOCK_PREFERENCES_NAME = "blockPreferences";

    /**
     * Key for data entry representing if any data is "disabled" (using blocking
     * at all)
     */
    public static final String BLOCK_DISABLED_KEY = "disabled";

    /**
     * Value for data entry represending that any data is "disabled" (using
     * blocking at all)
     */
    public static final String BLOCK_DISABLED_TRUE_VALUE = "1";

    private ConfigDataManager dataManager;
    private Map<String, List<String>> blockMap = new HashMap<String, List<String>>();
    private boolean disabled;

    public BlockManager(Context context, String[] url, String preferencesName) {
        dataManager = new ConfigDataManager(context, url, preferencesName);
        // Starts from the persisted entries, so lookups work before any download has finished.
        updateBlockMap(dataManager.fromSharedPreferences());
    }

    public BlockManager(Context context, String[] url) {
        this(context, url, DEFAULT_BLOCK_PREFERENCES_NAME);
    }

    /**
     * Try to download data in background. Only initializing download is
     * performed in calling thread.
     *
     * @param listener
     *            listener with callbacks called from newly created thread
     * @return true if data downloading was started, false if downloading is in
     *         progress currently
     */
    public boolean downloadDataAsync(final ConfigDataManager.ConfigDataListener listener) {
        // Only one download runs at a time; a second call while one is in flight returns false and
        // its listener is never called.
        if (!dataManager.isDownloadInProgress()) {
            dataManager.downloadConfigurationAsync(new ConfigDataManager.ConfigDataListener() {

                @Override
                public List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager dataManager, List<Map<String, String>> config) {
                    if (listener != null) {
                        return listener.onConfigEntriesObtained(dataManager, config);
                    }
                    // With no outer listener the downloaded entries are passed on unchanged.
                    return config;
                }

                @Override
                public void onConfigEntriesPersisted(ConfigDataManager dataManager, List<Map<String, String>> config) {
                    // Update with downloaded data
                    updateBlockMap(config);
                    if (listener != null) {
                        listener.onConfigEntriesPersisted(dataManager, config);
                    }
                }

                @Override
                public void onConfigDownloadingFailed(ConfigDataManager dataManager) {
                    if (listener != null) {
                        listener.onConfigDownloadingFailed(dataManager);
                    }
                }
            });

            return true;
        }

        return false;
    }

    /**
     * Replaces the whole map rather than merging. Entries with the same key in several maps are
     * appended to one list, and duplicates are kept.
     */
    protected synchronized void updateBlockMap(List<Map<String, String>> downloadedData) {
        blockMap.clear();
        for (Map<String, String> map : downloadedData) {
            for (Map.Entry<String, String> mapEntry : map.entrySet()) {
                try {
                    if (BLOCK_DISABLED_KEY.equals(mapEntry.getKey())) {
                        // Only the exact value "1" sets disabled; any other value clears it. If
                        // several maps carry the key, the last one read wins. With no such key,
                        // the previous value stays.
                        disabled = BLOCK_DISABLED_TRUE_VALUE.equals(mapEntry.getValue());
                    } else {
                        String key = mapEntry.getKey();
                        // For example "Show, HIDE " becomes the actions "show" and "hide". A null
                        // value throws here and only that entry is skipped.
                        String[] actions = mapEntry.getValue().split(ACTION_SEPARATOR);
                        List<String> values = blockMap.get(key);
                        if (values == null) {
                            values = new ArrayList<String>(actions.length);
                            blockMap.put(key, values);
                        }
                        for (String a : actions) {
                            // Locale.US keeps lower-casing the same on every device locale.
                            values.add(a.trim().toLowerCase(Locale.US));
                        }
                    }
                } catch (Throwable exception) {
                    Log.e("BlockManager", "Failed to parse downloaded data", exception);
                }
            }
        }
    }

    public boolean isDisabled() {
        // Not synchronized, so a reader may briefly see the old flag while the map is being
        // rebuilt.
        return disabled;
    }

    /**
     * Retrieve all block actions for given object.
     *
     * @param objectName
     * @return list of block action or null if there is no actions for given
     *         object name
     */
    public synchronized List<String> getBlockActions(String objectName) {
        // Returns the live list, not a copy; a later update may change it.
        return blockMap.get(objectName);
    }

    /**
     * Method creates progress dialog with some default settings
     *
     * @param context
     *            - app context
     * @return ProgressDialog configured with some default settings
     */
    public static ProgressDialog createBlockingProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        // The dialog cannot be dismissed by the user, so the caller must dismiss it.
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(context.getString(R.string.loading));

        return progressDialog;
    }
}
