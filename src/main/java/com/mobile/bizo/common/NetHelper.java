/*
 * Static network helpers that read a URL's text body, test the active network, open a URL in a
 * viewer app, pick a profile link form depending on whether a given app package is installed, and
 * stream a URL into a file. The shorter download overloads pass nulls down to the full version.
 * That version reports progress, polls a cancel listener after every chunk and deletes the target
 * file unless the copy finished.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class NetHelper {
    /**
     * Uses a 5000 ms connect and read timeout.
     */
    public static String connectForAnswer(String urlStr) throws IOException {
        return connectForAnswer(urlStr, 5000);
    }

    /**
     * Lines are joined with a single newline and no trailing one, so a body "a\nb\n" comes back as
     * "a\nb", and \r\n terminators also collapse to \n. An empty body gives an empty string. Bytes
     * are decoded with the platform default charset.
     */
    public static String connectForAnswer(String urlStr, int timeoutms) throws IOException {
        StringBuffer strBuffer = new StringBuffer();
        BufferedReader in = null;
        try {
            URL url = new URL(urlStr);
            URLConnection urlConnection = url.openConnection();
            urlConnection.setConnectTimeout(timeoutms);
            urlConnection.setReadTimeout(timeoutms);
            urlConnection.connect();
            in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            // Tracks whether a line has been written yet, so the separator goes only between
            // lines.
            boolean breakFirst = false;
            String str;
            while ((str = in.readLine()) != null) {
                if (breakFirst)
                    strBuffer.append("\n");
                else
                    breakFirst = true;

                strBuffer.append(str);
            }
        } finally {
            // If the connection failed before the reader was created, in is still null and close
            // throws; the catch absorbs that, and the original IOException propagates.
            try {
                in.close();
            } catch (Throwable e) {
            }
        }

        return strBuffer.toString();
    }

    public static boolean isOnline(Context context) {
        return isOnline(context, false);
    }

    /**
     * With existOnly true only a fully connected network counts; otherwise one that is still
     * connecting also counts. No active network gives false.
     */
    public static boolean isOnline(Context context, boolean existOnly) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();

        if (netInfo == null)
            return false;

        return existOnly ? netInfo.isConnected() : netInfo.isConnectedOrConnecting();
    }

    /**
     * Tries to show web page specified by URL. Returns true if there is application that can handle it and it was invoked.
     */
    public static boolean showPage(Context context, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // Checks that at least one activity resolves the intent first, since startActivity with no
        // handler would throw.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);

        if (list.size() > 0) {
            try {
                // A SecurityException here means the resolved activity could not be launched; it
                // is logged and reported as false.
                context.startActivity(intent);
            } catch (SecurityException e) {
                Log.e("NetHelper", "showPage exception", e);
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets Facebook address for current device
     */
    public static String getOpenFacebookAddress(Context context, String fbId) {
        String address = null;
        try {
            // getPackageInfo throws when the package is not installed, so reaching the next line
            // means the app is present and its own URI scheme is used; any exception selects the
            // web address.
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            address = "fb://page/" + fbId;   //the facebook app is installed
        } catch (Exception e) {
            address = "https://www.facebook.com/" + fbId; //everything else
        }
        return address;
    }

    /**
     * Gets Instagram address for current device
     */
    public static String getOpenInstagramProfileAddress(Context context, String instagramId) {
        String address = null;
        try {
            // Same install check: the /_u/ path form is returned only when the package is found,
            // and any exception falls back to the plain profile URL.
            context.getPackageManager().getPackageInfo("com.instagram.android", 0);
            address = "https://instagram.com/_u/" + instagramId;   //the instagram app is installed
        } catch (Exception e) {
            address = "https://instagram.com/" + instagramId; //fallback to browser
        }
        return address;
    }

    public static File download(Context context, Uri sourceUri, File destFile) throws IOException {
        return download(context, sourceUri, destFile, null);
    }

    public static File download(Context context, Uri sourceUri, File destFile, DownloadCancelListener cancelListener) throws IOException {
        return download(context, sourceUri, destFile, cancelListener, null);
    }

    public static File download(Context context, Uri sourceUri, File destFile, DownloadCancelListener cancelListener, DownloadProgressCallback progressCallback) throws IOException {
        BufferedInputStream input = null;
        OutputStream output = null;
        File targetFile = destFile;
        if (destFile.isDirectory())
            targetFile = new File(destFile, sourceUri.getLastPathSegment());
        boolean completed = false;
        try {
            URL url = new URL(sourceUri.toString());
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();
            // On API 24 and later the long length replaces the int one, so an unknown length stays
            // -1 there; below that it becomes Integer.MAX_VALUE.
            long fileLength = connection.getContentLength();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileLength = connection.getContentLengthLong();
            } else if (fileLength == -1)
                fileLength = Integer.MAX_VALUE; // unknown length is reported as the maximum int value
            // Reads from the same connection, so the timeouts set above also apply to this read.
            input = new BufferedInputStream(connection.getInputStream());
            output = new FileOutputStream(targetFile);
            byte data[] = new byte[10240];
            long total = 0;
            int count;
            // Progress is reported before the chunk is counted, so each call sees the bytes
            // written by earlier reads; the call after the loop reports the full total.
            while ((count = input.read(data)) != -1) {
                if(progressCallback != null)
                    progressCallback.onProgress(sourceUri, destFile, total, fileLength);
                total += count;
                output.write(data, 0, count);
                // The count handed to the listener is clamped to int, so 3,000,000,000 bytes is
                // passed as 2,147,483,647. A true result throws, and the finally block then
                // deletes the file.
                if (cancelListener != null && cancelListener.cancel(sourceUri, destFile, (int) Math.min(Integer.MAX_VALUE, total))) {
                    throw new IOException("Downloading cancelled");
                }
            }
            if(progressCallback != null)
                progressCallback.onProgress(sourceUri, destFile, total, fileLength);
            output.flush();
            completed = true;
        } finally {
            // Either stream can still be null when an earlier step threw; the Throwable catches
            // absorb that as well as close errors.
            try {
                input.close();
            } catch (Throwable t) {
            }
            try {
                output.close();
            } catch (Throwable t) {
            }
            // a failed or cancelled download leaves no partial file behind
            if (!completed)
                targetFile.delete();
        }
        return targetFile;
    }

    /**
     * Polled once per chunk with the bytes written so far; returning true aborts the download.
     */
    public interface DownloadCancelListener {
        boolean cancel(Uri sourceUri, File destFile, int downloaded);
    }

    /**
     * Receives bytes written so far and the content length, which is -1 or Integer.MAX_VALUE when
     * the server gave none.
     */
    public interface DownloadProgressCallback {
        void onProgress(Uri sourceUri, File destFile, long current, long length);
    }
}
