// Stand-in for the Facebook SDK 3.x's RequestAsyncTask: runs its requests, which all fail (no Graph API), on the main thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask {
    private final Request[] requests;

    public RequestAsyncTask(Request... requests) {
        this.requests = requests;
    }

    public RequestAsyncTask execute() {
        // Runs on the main looper, not on a background thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Request request : requests) request.complete();
        });
        return this;
    }
}
