/*
 * Owns the schedule for repeated downloads of one content set, identified by id. It enqueues a
 * one-time WorkManager job carrying a Base64 parcel of itself, and the worker calls back
 * isNextDownloadingNecessary and scheduleNextDownloading to keep the chain going. The last
 * successful download time and app version code live in a SharedPreferences file named from the
 * id, so helpers with different ids keep separate schedules. The ConfigDataManager comes from a
 * serializable factory so the worker can rebuild it.
 */
package com.mobile.bizo.content;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.ParcelableUtil;
import com.mobile.bizo.common.Util;

import java.util.concurrent.TimeUnit;

public class ContentHelper implements Parcelable {
    public static final String CONTENT_PREFERENCES_NAME_PREFIX = "contentPreferences_";
    public static final long DEFAULT_TIME_GAP_AFTER_SUCCESSFUL_DOWNLOADING = 24 * 3600 * 1000; // 1 day
    public static final long DEFAULT_TIME_GAP_AFTER_FAILED_DOWNLOADING = 8 * 3600 * 1000; // 8 hours
    public static final int DEFAULT_CONTENT_DOWNLOADING_SERVICE_REQUEST_CODE = 123421;

    private static final String LAST_DOWNLOAD_TIME_KEY = "lastDownloadTime";
    private static final String LAST_SUCCESS_APP_VERSION_CODE_KEY = "lastSuccessAppVersionCode";
    private static final long serialVersionUID = 1L;

    /**
     * Selects the preferences file, so it must stay stable across app runs for the schedule to
     * persist.
     */
    protected int id;
    private IContentDataManagerFactory contentManagerFactory;

    private long timeGapAfterSuccessfulDownloading = DEFAULT_TIME_GAP_AFTER_SUCCESSFUL_DOWNLOADING;
    private long timeGapAfterFailedDownloading = DEFAULT_TIME_GAP_AFTER_FAILED_DOWNLOADING;
    private int contentDownloadingServiceRequestCode = DEFAULT_CONTENT_DOWNLOADING_SERVICE_REQUEST_CODE;

    private ContentDataListener contentDataListener;

    public ContentHelper(int id, IContentDataManagerFactory contentManagerFactory) {
        this.id = id;
        this.contentManagerFactory = contentManagerFactory;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other breaks decoding of helpers already queued in WorkManager input data.
     */
    protected ContentHelper(Parcel in) {
        id = in.readInt();
        contentManagerFactory = (IContentDataManagerFactory)in.readSerializable();
        timeGapAfterSuccessfulDownloading = in.readLong();
        timeGapAfterFailedDownloading = in.readLong();
        contentDownloadingServiceRequestCode = in.readInt();
        contentDataListener = in.readParcelable(ContentDataListener.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeSerializable(contentManagerFactory);
        dest.writeLong(timeGapAfterSuccessfulDownloading);
        dest.writeLong(timeGapAfterFailedDownloading);
        dest.writeInt(contentDownloadingServiceRequestCode);
        dest.writeParcelable(contentDataListener, 0);
    }

    public static final Creator<ContentHelper> CREATOR = new Creator<ContentHelper>() {
        @Override
        public ContentHelper createFromParcel(Parcel in) {
            return new ContentHelper(in);
        }

        @Override
        public ContentHelper[] newArray(int size) {
            return new ContentHelper[size];
        }
    };

    public void setTimeGapAfterSuccessfulDownloading(long timeGapAfterSuccessfulDownloading) {
        this.timeGapAfterSuccessfulDownloading = timeGapAfterSuccessfulDownloading;
    }

    public void setTimeGapAfterFailedDownloading(long timeGapAfterFailedDownloading) {
        this.timeGapAfterFailedDownloading = timeGapAfterFailedDownloading;
    }

    public int getContentDownloadingServiceRequestCode() {
        return contentDownloadingServiceRequestCode;
    }

    public void setContentDownloadingServiceRequestCode(int contentDownloadingServiceRequestCode) {
        this.contentDownloadingServiceRequestCode = contentDownloadingServiceRequestCode;
    }

    public void setContentDataListener(ContentDataListener contentDataListener) {
        this.contentDataListener = contentDataListener;
    }

    public ContentDataListener getContentDataListener() {
        return contentDataListener;
    }

    public ConfigDataManager getContentDataManager(Application application) {
        return contentManagerFactory.getConfigDataManager(application);
    }

    /**
     * The whole helper, including its factory and listener, is marshalled into the input data
     * under CONTENT_HELPER_EXTRA_KEY, where ContentDownloadingService decodes it. The job runs
     * only while a network connection is available.
     */
    protected WorkRequest.Builder createContentDownloadingJobBuiler(Context context, boolean disableNotification) {
        Data inputData = new Data.Builder()
                .putString(ContentDownloadingService.CONTENT_HELPER_EXTRA_KEY, Base64.encodeToString(ParcelableUtil.marshall(this), Base64.DEFAULT))
                .putBoolean(ContentDownloadingService.DISABLE_NOTIFICATION_KEY, disableNotification)
                .build();

        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        return new OneTimeWorkRequest.Builder(getContentDownloadingJobService())
                .setInputData(inputData)
                .addTag(getContentDownloadingJobTag())
                .setConstraints(constraints);
    }

    protected Class<? extends ListenableWorker> getContentDownloadingJobService() {
        return ContentDownloadingService.class;
    }

    /**
     * The canonical class name serves both as the job tag and as the unique work name in
     * dispatchDownloadingJob.
     */
    protected String getContentDownloadingJobTag() {
        return this.getClass().getCanonicalName();
    }

    public void startContentDownloadingService(Context context) {
        startContentDownloadingService(context, false);
    }

    public void startContentDownloadingService(Context context, boolean disableNotification) {
        // Default delay of one second; dispatchDownloadingJob also raises any shorter delay to one
        // second.
        startContentDownloadingService(context, disableNotification, 1000);
    }

    public void startContentDownloadingService(Context context, boolean disableNotification, long delayTime) {
        dispatchDownloadingJob(context, delayTime, disableNotification);
    }

    private SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(CONTENT_PREFERENCES_NAME_PREFIX + id, Context.MODE_PRIVATE);
    }

    /**
     * Returns 0 before any successful download has been recorded.
     */
    protected int getLastDownloadAppVersionCode(Context context) {
        return getSharedPreferences(context).getInt(LAST_SUCCESS_APP_VERSION_CODE_KEY, 0);
    }

    protected void saveLastDownloadAppVersionCode(Context context) {
        // commit writes synchronously, so the value is stored before the next job is enqueued.
        getSharedPreferences(context).edit().putInt(LAST_SUCCESS_APP_VERSION_CODE_KEY, Util.getAppVersionCode(context)).commit();
    }

    /**
     * Two checks decide. If the app reports no use for at least
     * getBlockDownloadingAppInactiveTimeMs (5 days here), downloads are blocked. Otherwise a
     * download is due once the success gap has passed since the last saved time. With no saved
     * time, the default of 0 makes the first check due at once. Example: a last download 25 hours
     * ago with the default 24-hour gap gives true.
     */
    public boolean isNextDownloadingNecessary(Context context) {
        long currentTime = System.currentTimeMillis();
        Long blockInactive = getBlockDownloadingAppInactiveTimeMs();
        // The inactivity check is skipped when the application is not an AppLibraryApp or when the
        // block time is null.
        if(blockInactive != null && context.getApplicationContext() instanceof AppLibraryApp) {
            AppLibraryApp app = (AppLibraryApp) context.getApplicationContext();
            if(currentTime - app.getLastAppUseMillis() >= blockInactive) {
                return false;
            }
        }

        return currentTime - getSharedPreferences(context).getLong(LAST_DOWNLOAD_TIME_KEY, 0) >= timeGapAfterSuccessfulDownloading;
    }

    /**
     * Returning null disables the inactivity block, and subclasses can override this. Here it is
     * 3,600,000 × 24 × 5 = 432,000,000 ms.
     */
    public Long getBlockDownloadingAppInactiveTimeMs() {
        return 3600 * 1000L // 1 hour in millis
                * 24 // in day
                * 5; // 5 days
    }

    public void saveLastDownloadTime(Context context, long time) {
        getSharedPreferences(context).edit().putLong(LAST_DOWNLOAD_TIME_KEY, time).commit();
    }

    /**
     * Success saves the current time and app version code and waits the success gap (1 day by
     * default); failure saves nothing and waits the failed gap (8 hours by default). Either way
     * the new job replaces any queued one.
     */
    public void scheduleNextDownloading(Context context, boolean isSuccess) {
        long currentTime = System.currentTimeMillis();
        long nextDownloadDelay = isSuccess ? timeGapAfterSuccessfulDownloading : timeGapAfterFailedDownloading;

        if(isSuccess) {
            saveLastDownloadTime(context, currentTime);
            saveLastDownloadAppVersionCode(context);
        }

        dispatchDownloadingJob(context, nextDownloadDelay, false);
    }

    /**
     * The delay is raised to at least 1000 ms, so a 0 ms request waits one second. Enqueuing as
     * unique work with REPLACE under the tag means a new request replaces a pending one with the
     * same name. An IllegalStateException from WorkManager, as when it is not initialised, is
     * logged and reported as false.
     */
    protected boolean dispatchDownloadingJob(Context context, long delay, boolean disableNotification) {
        WorkRequest.Builder builder = createContentDownloadingJobBuiler(context, disableNotification);
        builder.setInitialDelay(Math.max(1000, delay), TimeUnit.MILLISECONDS);

        WorkRequest workRequest = builder.build();

        try {
            WorkManager manager = WorkManager.getInstance(context);
            manager.enqueueUniqueWork(getContentDownloadingJobTag(), ExistingWorkPolicy.REPLACE, (OneTimeWorkRequest) workRequest);
            return true;
        } catch(IllegalStateException e) {
            Log.e("ContentHelper", this.getClass().getSimpleName() + ": dispatchDownloadingJob failed", e);
            return false;
        }
    }
}
