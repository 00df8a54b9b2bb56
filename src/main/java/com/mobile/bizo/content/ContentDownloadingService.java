/*
 * Runs one content download as a WorkManager job. The ContentHelper that enqueued the job is
 * Base64-decoded from the input data and asked whether a download is due. If it is, the helper's
 * ConfigDataManager downloads asynchronously, and callbacks forward to the helper's
 * ContentDataListener. The not-due, persisted and failed outcomes each end with the helper
 * enqueuing the next job, so the chain reschedules itself.
 */
package com.mobile.bizo.content;

import android.app.Application;
import android.content.Context;
import android.os.BadParcelableException;
import android.os.Parcelable;
import android.util.Base64;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.ParcelableUtil;

import java.io.InvalidClassException;
import java.util.List;
import java.util.Map;

public class ContentDownloadingService extends ListenableWorker {

    public static final String CONTENT_HELPER_EXTRA_KEY = "contentHelper";
    public static final String DISABLE_NOTIFICATION_KEY = "disableNotification";

    protected Data inputData;

    public ContentDownloadingService(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        inputData = workerParams.getInputData();
    }

    @Override
    public ListenableFuture<Result> startWork() {
        final Context context = getApplicationContext();
        final SettableFuture<Result> future = SettableFuture.create();
        final ContentHelper contentHelper = extractContentHelperFromInputData(inputData);

        // A helper that is missing, fails to decode or cannot build its manager ends the job as a
        // failure, and no next job is scheduled from here.
        if(contentHelper == null) {
            Log.e(getTag(), "No ContentHelper in job's extras, aborting");
            future.set(Result.failure());
            return future;
        }

        final ConfigDataManager contentDataMgr = contentHelper.getContentDataManager((Application) getApplicationContext());
        contentDataMgr.setDisableNotification(inputData != null ? inputData.getBoolean(DISABLE_NOTIFICATION_KEY, false) : false);
        // Not due yet: the next job is queued after the failed-download gap (8 hours by default),
        // and the stored last-download time is left unchanged.
        if(!contentHelper.isNextDownloadingNecessary(context)) {
            contentHelper.scheduleNextDownloading(context, false);
        } else if(!contentDataMgr.isDownloadInProgress()) {
            final ContentDataListener listener = contentHelper.getContentDataListener();
            contentDataMgr.downloadConfigurationAsync(new ConfigDataManager.ConfigDataListener() {
                @Override
                public List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager configDataManager, List<Map<String, String>> entries) {
                    Log.i("test", getTag() + " onConfigEntriesObtained");

                    if(listener != null) {
                        return listener.onContentObtained(getApplicationContext(), configDataManager, entries);
                    } else {
                        return entries;
                    }
                }

                @Override
                public void onConfigEntriesPersisted(ConfigDataManager configDataManager, List<Map<String, String>> entries) {
                    Log.i("test", getTag() + " onConfigEntriesPersisted");

                    if(listener != null) {
                        listener.onContentPersisted(getApplicationContext(), configDataManager, entries);
                    }

                    // Success completes the worker, then the next job is queued after the success
                    // gap, which also saves the download time and app version code.
                    future.set(Result.success());
                    contentHelper.scheduleNextDownloading(context, true);
                }

                @Override
                public void onConfigDownloadingFailed(ConfigDataManager configDataManager) {
                    Log.i("test", getTag() + " onConfigDownloadingFailed");

                    if(listener != null) {
                        listener.onConfigDownloadingFailed(getApplicationContext(), configDataManager);
                    }

                    // A failed download still reports success to WorkManager, so it does not retry
                    // on its own; the helper queues the next attempt after the failed-download gap
                    // instead.
                    future.set(Result.success());
                    contentHelper.scheduleNextDownloading(context, false);
                }
            });
        }

        return future;
    }

    /**
     * Decodes the Base64 string written by ContentHelper.createContentDownloadingJobBuiler and
     * unmarshals it with getContentHelperCreator, so both sides must agree on the parcel layout.
     * Returns null when the input data is null or decoding fails in the handled ways.
     */
    protected ContentHelper extractContentHelperFromInputData(Data inputData) {
        ContentHelper contentHelper = null;

        if(inputData != null) {
            try {
                String value = inputData.getString(CONTENT_HELPER_EXTRA_KEY);
                byte[] byteArray = Base64.decode(value != null ? value : "", Base64.DEFAULT);

                contentHelper = ParcelableUtil.unmarshall(byteArray, getContentHelperCreator());
            } catch(RuntimeException e) {
                // Only unknown or changed classes and bad parcels are logged and turned into a
                // null helper; any other runtime exception propagates out of startWork.
                if(e.getCause() instanceof InvalidClassException ||
                        e.getCause() instanceof ClassNotFoundException ||
                        e instanceof BadParcelableException) {
                    Log.e(getTag(), "extractContentHelperFromExtras exception", e);
                } else {
                    throw e;
                }
            }

            // Building the manager once here checks that the deserialized factory still works; any
            // throwable discards the helper, so startWork ends as a failure.
            try {
                if(contentHelper != null) {
                    contentHelper.getContentDataManager((Application) getApplicationContext());
                }
            } catch (Throwable e) {
                contentHelper = null;
                Log.e(getTag(), "extractContentHelperFromExtras exception", e);
            }
        }

        return contentHelper;
    }

    /**
     * Subclasses whose helper extends ContentHelper override this to return their own creator,
     * matching the class that was marshalled.
     */
    protected Parcelable.Creator<? extends ContentHelper> getContentHelperCreator() {
        return ContentHelper.CREATOR;
    }

    protected String getTag() {
        return "ContentDownloadingService";
    }
}
