/*
 * Starts an AsyncTask on the shared thread pool so tasks run in parallel, falling back to plain
 * execute on versions before Honeycomb.
 */
package com.mobile.bizo.common;

import android.os.AsyncTask;
import android.os.Build;

public class AsyncTaskHelper {
    public static <PARAM> void executeAsyncTaskParallel(AsyncTask<PARAM, ?, ?> asyncTask, PARAM... params) {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            asyncTask.execute(params);
        }
    }
}
