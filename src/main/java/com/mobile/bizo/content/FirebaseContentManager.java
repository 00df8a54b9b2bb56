/*
 * Turns Firebase Remote Config parameters whose names share a prefix into lists of string maps,
 * and downloads files referenced by selected labels into a private directory. getParsedParams
 * reads and parses the JSON values, and parseParam also records the local path for each
 * downloadable label. updateAsync optionally fetches first, then downloads missing files on a
 * single static background thread shared by all instances, so downloads run one after another.
 */
package com.mobile.bizo.content;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.NetHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseContentManager {
    protected static ExecutorService executor = Executors.newSingleThreadExecutor();

    protected Context context;
    protected String id;
    protected String paramsNamePrefix;
    protected String[] downloadableLabels = new String[] {};

    public FirebaseContentManager(Context context, String id, String paramsNamePrefix) {
        this.context = context;
        this.id = id;
        this.paramsNamePrefix = paramsNamePrefix;
    }

    public FirebaseContentManager setDownloadableLabels(String... labels) {
        this.downloadableLabels = labels;
        return this;
    }

    protected File getDownloadablesDir() {
        File result = new File(context.getFilesDir(), "FCM_" + id);
        result.mkdirs();
        return result;
    }

    public String getDownloadableFileKey(String label) {
        return "downloaded_" + label;
    }

    public File getDownloadableFile(String urlStr) {
        try {
            String[] parts = urlStr.split("/");
            String fileName = parts[parts.length - 1];
            return new File(getDownloadablesDir(), fileName);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * With fetchFirst, the download pass runs after fetchAndActivate completes, whether or not the
     * fetch succeeded.
     */
    public void updateAsync(boolean fetchFirst) {
        if (fetchFirst) {
            FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    updateAsync();
                }
            });
        } else {
            updateAsync();
        }
    }

    protected void updateAsync() {
        // Parameters are parsed on the calling thread before submission, so the background task
        // works on a fixed snapshot.
        final List<Map<String, String>> parsedParams = getParsedParams();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                for (Map<String, String> params : parsedParams) {
                    for (String label : downloadableLabels) {
                        File file = getDownloadableFile(params.get(label));
                        // Only files that can be mapped and are not yet up to date are fetched; a
                        // failed download is logged, and the loop continues with the next label.
                        if (file != null && !isDownloadableFileUpToDate(label, file)) {
                            try {
                                NetHelper.download(context, Uri.parse(params.get(label)), file);
                            } catch (Exception ex) {
                                Log.e("FirebaseContentManager", "Error downloading file", ex);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Existence alone counts as up to date, so a file is not fetched again under the same name
     * unless a subclass overrides this.
     */
    protected boolean isDownloadableFileUpToDate(String label, File file) {
        return file.exists();
    }

    /**
     * Each value may be a JSON array of objects or a single object; empty values are skipped. If
     * an array element is not an object, entries already added from that array stay, the whole
     * value is retried as one object, and that failure is logged.
     */
    public List<Map<String, String>> getParsedParams() {
        List<Map<String, String>> params = new ArrayList<>();
        for (String key : FirebaseRemoteConfig.getInstance().getKeysByPrefix(paramsNamePrefix)) {
            String value = FirebaseRemoteConfig.getInstance().getString(key);
            if (!TextUtils.isEmpty(value)) {
                try {
                    JSONArray array = new JSONArray(value);
                    for (int i = 0; i < array.length(); i++) {
                        params.add(parseParam(array.getJSONObject(i)));
                    }
                } catch (JSONException arrEx) {
                    // Not a JSON array, try a single JSON object
                    try {
                        params.add(parseParam(new JSONObject(value)));
                    } catch (JSONException ex) {
                        Log.e("FirebaseContentManager", "Failed to parse json", ex);
                    }
                }
            }
        }
        return params;
    }

    public Map<String, String> parseParam(JSONObject obj) {
        Map<String, String> result = new HashMap<>();
        // Keys are lowercased and values read as strings; a value that getString rejects is
        // silently dropped.
        for (Iterator it = obj.keys(); it.hasNext();) {
            String key = (String)it.next();
            try {
                result.put(key.toLowerCase(), obj.getString(key));
            } catch (JSONException ignored) {}
        }
        // For each label with a mappable URL, a "downloaded_<label>" entry holds the local file
        // path, whether or not the file has been downloaded yet.
        for (String label : downloadableLabels) {
            File file = getDownloadableFile(result.get(label));
            if (file != null) {
                result.put(getDownloadableFileKey(label), file.getAbsolutePath());
            }
        }
        return result;
    }

    protected AppData.Type getTypeFromLink(String link) {
        // Links starting with "market" count as store links; everything else is a web page.
        return link.startsWith("market") ? AppData.Type.MARKET : AppData.Type.WEBPAGE;
    }

    protected String getPackageFromLink(String link) {
        Uri uri = Uri.parse(link);
        return uri != null ? uri.getQueryParameter("id") : null;
    }

    /**
     * Matches the name case-insensitively in the US locale; an empty, null or unknown name falls
     * back to WINDOW.
     */
    protected static AppData.AdType parseAdType(String adType) {
        if (!TextUtils.isEmpty(adType)) {
            try {
                return AppData.AdType.valueOf(adType.toUpperCase(Locale.US));
            } catch (Throwable t) {}
        }
        return AppData.AdType.WINDOW;
    }
}
