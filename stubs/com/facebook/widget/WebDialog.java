// Stand-in for the Facebook SDK 3.x's WebDialog: no web page is shown; a feed dialog on an open session completes as
// posted (a post_id), every other dialog completes with an error.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {
    private final OnCompleteListener listener;
    private final boolean posts;

    private WebDialog(Context context, OnCompleteListener listener, boolean posts) {
        super(context);
        this.listener = listener;
        this.posts = posts;
    }

    @Override
    public void show() {
        // super.show() is never called, so no dialog window appears, and the listener hears back
        // on the main thread after show returns.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (posts) {
                Bundle values = new Bundle();
                // Every post gets the fixed id post_1, unlike the SDK, which returns the id the
                // service gave.
                values.putString("post_id", "post_1");
                listener.onComplete(values, null);
            } else {
                listener.onComplete(null, new FacebookException("Facebook dialog page is not reachable"));
            }
        });
    }

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class Builder {
        private final Context context;
        private final boolean posts;
        private OnCompleteListener listener;

        public Builder(Context context, Session session, String action, Bundle parameters) {
            this.context = context;
            this.posts = action.equals("feed") && session != null && session.isOpened();
        }

        public Builder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, listener, posts);
        }
    }

    public static class FeedDialogBuilder extends Builder {

        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, session, "feed", parameters);
        }
    }
}
