/*
 * Downloads scoreboard player photos on an AsyncTask background thread and stores each one as a
 * file in a "scphotos" folder under the app's files directory. The caller supplies a map of user
 * ids to callbacks, plus the data obtainers that map ids to photo URLs. For each id, the task
 * picks the obtainer whose prefix matches, tries its photo URL and then its Cloudinary URL, and
 * reports success or failure through that id's callback. The other public methods work on the
 * stored files by name: finding a photo, checking its age, and deleting it.
 */
package com.mobile.bizo.fiszki.app;

import android.content.Context;
import android.os.AsyncTask;

import com.mobile.bizo.fiszki.Logger;
import com.mobile.bizo.fiszki.SocialScoreboardDataObtainer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class ScoreboardPhotoManager {
    private Context context;
    
    /**
     * The most recently started task; cancelPhotosDownloading can reach only this one.
     */
    private DownloadPhotosTask downloadPhotosTask;
    
    // -------------------------------------------------------------------------
    // ----- Public interface ------------------------------------------------
    // -------------------------------------------------------------------------   
    
    public static interface OnPhotoDownloadedCallback {
        /**
         * Called from doInBackground, so it runs on the background thread, not the UI thread.
         */
        void onPhotoDownloaded(String userId);
        
        /**
         * Also called when no obtainer matches the id, without any network access.
         */
        void onPhotoDownloadingFailed(String userId);
    }
    
    //---- constructor -------------------------------------------------------
    public ScoreboardPhotoManager(Context context) {
        this.context = context;
    }
    
    // ---- public methods ---------------------------------------------------
    
    public synchronized void downloadPhotosAsync(Map<String, OnPhotoDownloadedCallback> userIdsWithCallbacks, List<SocialScoreboardDataObtainer> dataObtainers) {
        // Replaces the reference, so an earlier task that is still running is no longer reachable
        // from cancelPhotosDownloading.
        downloadPhotosTask = new DownloadPhotosTask(userIdsWithCallbacks, dataObtainers);
        downloadPhotosTask.execute();
    }
    
    public synchronized void cancelPhotosDownloading() {
        if(downloadPhotosTask != null) {
            // cancel(false) does not interrupt the thread; the task stops at its next isCancelled
            // check, which happens between users or between 10 KB chunks of a download.
            downloadPhotosTask.cancel(false);
            downloadPhotosTask = null;
        }
    }
    
    /**
     * A missing file counts as outdated. For example, a file last modified at 1000 ms with a
     * validity date of 2000 ms returns true, and at 2000 ms it returns false.
     */
    public boolean isPhotoOutdated(String photoFileName, Calendar validityDate) {
        File photoFile = getPhotoFileIfAvailable(photoFileName);
        if(photoFile == null) {
            return true;
        } else {
            return photoFile.lastModified() < validityDate.getTimeInMillis();
        }
    }
    
    /**
     * File.delete returns false when the file does not exist, so callers cannot tell "absent" from
     * "could not delete".
     */
    public boolean deletePhoto(String photoFileName) {
        File file = getPhotoFile(photoFileName);
        return file.delete();
    }
    
    public File getPhotoFileIfAvailable(String photoFileName) {
        File avatarFile = getPhotoFile(photoFileName);
        return avatarFile.exists() ? avatarFile : null;
    }   
    
    private File getPhotoFile(String photoFileName) {
        return new File(getPhotosDirFile(), photoFileName);
    }
    
    private File getPhotoTmpFile(String photoTmpFileName) {
        return new File(getPhotosDirFile(), photoTmpFileName);
    }
    
    /**
     * mkdirs runs on every call and its result is ignored, so the returned directory may still be
     * missing if it could not be created.
     */
    public File getPhotosDirFile() {
        File dir = new File(context.getFilesDir(), "scphotos");
        dir.mkdirs();
        
        return dir;
    }
    

    private class DownloadPhotosTask extends AsyncTask<Void, Void, Void> {
        private Map<String, OnPhotoDownloadedCallback> userIdsWithCallbacks;
        private List<SocialScoreboardDataObtainer> dataObtainers;
        
        public DownloadPhotosTask(Map<String, OnPhotoDownloadedCallback> userIdsWithCallbacks, List<SocialScoreboardDataObtainer> dataObtainers) {
            this.userIdsWithCallbacks = userIdsWithCallbacks;
            this.dataObtainers = dataObtainers;  
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            // Photos are fetched one at a time, in the map's iteration order.
            for(Map.Entry<String, OnPhotoDownloadedCallback> e : userIdsWithCallbacks.entrySet()) {
                Logger.i("test", "downloading photo for userId="+e.getKey());
                if (isCancelled()) {
                    break;
                }
                
                final String origUserId = e.getKey();
                final OnPhotoDownloadedCallback callback = e.getValue();
                
                SocialScoreboardDataObtainer dataObtainer = chooseDataObtainer(origUserId);
                
                if(dataObtainer != null) {
                    // The stored file name is the obtainer's prefixed id, so callers of
                    // isPhotoOutdated, deletePhoto and getPhotoFileIfAvailable must pass that same
                    // prefixed id.
                    String userId = dataObtainer.getPrefixedUserID(origUserId); 
                    String photoFileName = userId;
                    String tmpPhotoFileName = userId;
                    
                    File tmpPhotoFile = getPhotoTmpFile(tmpPhotoFileName);
                    // The fallback download writes to the same file and replaces whatever the
                    // first attempt left there.
                    if(!downloadPhoto(dataObtainer.getUserPhotoURL(origUserId), tmpPhotoFile)) {
                        // Fall back to the Cloudinary photo
                        if(!downloadPhoto(dataObtainer.getUserPhotoURLFromCloudinary(origUserId), tmpPhotoFile)) {
                            // Removes any partial data before the failure is reported.
                            tmpPhotoFile.delete();
                            callback.onPhotoDownloadingFailed(origUserId);
                            continue;
                        } 
                    }
                    
                    // The result of renameTo is ignored, so the success callback fires even if the
                    // rename fails.
                    tmpPhotoFile.renameTo(getPhotoFile(photoFileName));
                    callback.onPhotoDownloaded(origUserId);
                } else {
                    callback.onPhotoDownloadingFailed(origUserId);
                }
            }
            
            return null;
        }
        
        private SocialScoreboardDataObtainer chooseDataObtainer(String userId) {
            for(SocialScoreboardDataObtainer dataObtainer : dataObtainers) {
                // The first obtainer in list order whose prefix matches wins, so the order of the
                // list matters when prefixes overlap.
                if(userId.startsWith(dataObtainer.getUserIdPrefix())) {
                    return dataObtainer;
                }
            }
            return null;
        }

        private boolean downloadPhoto(String photoUrl, File destFile) {
            if(photoUrl == null) {
                return false;
            }
            
            InputStream input = null;
            OutputStream output = null;
    
            try {
                URL url = new URL(photoUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Connecting and each read may each block for up to 5 seconds before an
                // IOException ends the attempt.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.connect(); 
                
                // The status check and the body read use this connection and its timeouts.
                if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
    
                input = new BufferedInputStream(connection.getInputStream());
                output = new FileOutputStream(destFile);
    
                byte data[] = new byte[1024 * 10];
                int count;
                while ((count = input.read(data)) != -1) {
                    // A cancellation leaves a partially written file; the caller then tries the
                    // fallback URL or deletes the file.
                    if (isCancelled()) {
                        return false;
                    }
                    output.write(data, 0, count);
                }
    
                output.flush();
                output.close();
                input.close();
                
            } catch (IOException e) {
                // MalformedURLException is an IOException, so a bad URL string also ends up here
                // and gives false.
                return false;
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {}
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {}
                }
            }
            
            return true;
        }

    }
}
