// Stand-in for Play Core's in-app review manager: there is no Play Store, so a review flow can't be had and none is shown.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {

    ReviewManager() {}

    public Task<ReviewInfo> requestReviewFlow() {
        return new FinishedTask<>(false, null);
    }

    /** Ends at once without showing anything, which the real API also allows. */
    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return new FinishedTask<>(true, null);
    }
}
