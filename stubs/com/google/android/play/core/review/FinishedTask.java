// Part of the Play Core review stand-in: an already finished task whose listeners run later on the main thread.
package com.google.android.play.core.review;

import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

class FinishedTask<ResultT> extends Task<ResultT> {
    private final boolean successful;
    private final ResultT result;

    FinishedTask(boolean successful, ResultT result) {
        this.successful = successful;
        this.result = result;
    }

    @Override
    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    @Override
    public boolean isSuccessful() {
        return successful;
    }

    /** Like the real one, throws when the task failed. */
    @Override
    public ResultT getResult() {
        if (!successful) throw new IllegalStateException("Review flow unavailable: there is no Play Store");
        return result;
    }
}
