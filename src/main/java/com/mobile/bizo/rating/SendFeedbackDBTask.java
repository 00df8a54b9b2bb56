/*
 * Sends one piece of user feedback for a named app to a remote endpoint on a background thread,
 * then reports a FeedbackResult to an optional callback on the UI thread. doInBackground checks
 * the input and computes a hash over salted text built from a feedback prefix and the app name. It
 * then sends the request and stores the outcome in the result field, which onPostExecute passes to
 * the callback.
 */
package com.mobile.bizo.rating;

import android.content.Context;
import android.os.AsyncTask;

import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.NetHelper;

import java.io.IOException;
import java.net.URLEncoder;

public class SendFeedbackDBTask extends AsyncTask<Void, Void, Void> {
    /**
     * Only this many leading characters of the feedback go into the hash.
     */
    private static final int HASH_FEEDBACK_PREFIX_LENGTH = 10;
    private static final String ANSWER_OK = "OK";
    public static String FEEDBACK_ADDRESS = "https://feedback.example/feedbackApp/index.php";
    private String feedback;
    private String appName;
    private Context context;
    private FeedbackSendCallback callback;
    private FeedbackResult result;

    public enum FeedbackResult {

        SUCCESS,
        CONNECTION_ERROR,
        HASH_ERROR,
        INPUT_ERROR,
        ANSWER_ERROR
    }
    public interface FeedbackSendCallback {
        void onResult(FeedbackResult result);
    }
    public SendFeedbackDBTask(final Context context, final String appName, final String feedback, final FeedbackSendCallback callback) {
        super();
        this.context = context;
        this.appName = appName;
        this.feedback = feedback;
        this.callback = callback;
    }

    private String sendFeedback(final String feedback, final String hash) {
        try {
            // Only the feedback is URL-encoded; appName and hash are inserted unchanged. An
            // IOException becomes null, which doInBackground maps to CONNECTION_ERROR.
            return NetHelper.connectForAnswer(String.format(FEEDBACK_ADDRESS + "?n=%s&feedback=%s&h=%s", appName, URLEncoder.encode(feedback, "UTF-8"), hash));
        } catch (IOException e) {
            return null;
        }
    }
    @Override
    protected Void doInBackground(Void... params) {
        if (feedback == null || feedback.length() == 0) {
            result = FeedbackResult.INPUT_ERROR;
            return null;
        }

        // Example: 25-character feedback hashes its first 10 characters, and 4-character feedback
        // hashes all 4.
        int feedbackPrefixLength = Math.min(HASH_FEEDBACK_PREFIX_LENGTH, feedback.length());
        String hash = HashHelper.calculateMD5("SALT_PART_1" + feedback.substring(0, feedbackPrefixLength) + "SALT_PART_2" + appName + "SALT_PART_3");
        if (hash == null) {
            result = FeedbackResult.HASH_ERROR;
            return null;
        }

        String answer = sendFeedback(feedback, hash);
        if (answer != null) {
            // The comparison ignores case, so "ok" also counts as SUCCESS; any other reply text is
            // ANSWER_ERROR.
            result = ANSWER_OK.equalsIgnoreCase(answer) ? FeedbackResult.SUCCESS : FeedbackResult.ANSWER_ERROR;
        } else {
            result = FeedbackResult.CONNECTION_ERROR;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Context and callback are cleared after delivery so the finished task stops referencing
        // them; with a null callback the result is simply dropped.
        if (callback != null) {
            callback.onResult(result);
            context = null;
            callback = null;
        }
    }
}
