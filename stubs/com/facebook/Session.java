// Stand-in for the Facebook SDK 3.x's Session: login fails (CLOSED_LOGIN_FAILED) unless a test's openForTest stored a token
// (and, for the Graph requests, the account it belongs to: user id, name and friends' ids).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {
    /** The token cache: permissions of a stored token, or null when none is stored. */
    private static List<String> cachedPermissions;
    private static Session activeSession;
    static String userId;
    static String userName;
    static List<String> friendIds = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<StatusCallback> callbacks = new ArrayList<>();
    private final List<String> permissions;
    private SessionState state;

    private Session(SessionState state, List<String> permissions) {
        this.state = state;
        this.permissions = permissions;
    }

    /** Test hook (production code never calls it): stores a token with these permissions, as a past login would. */
    public static synchronized void openForTest(List<String> permissions) {
        cachedPermissions = new ArrayList<>(permissions);
    }

    /** Test hook: as openForTest(permissions), for this account, which the Graph requests then answer with. */
    public static synchronized void openForTest(List<String> permissions, String id, String name, List<String> friends) {
        openForTest(permissions);
        userId = id;
        userName = name;
        friendIds = new ArrayList<>(friends);
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    /**
     * With a stored token the new active session opens; otherwise, with login UI allowed, it ends in
     * CLOSED_LOGIN_FAILED, and without it null is returned. The callback hears the state later on the main thread.
     */
    public static synchronized Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session;
        Exception exception = null;
        if (cachedPermissions != null) {
            session = new Session(SessionState.OPENED, new ArrayList<>(cachedPermissions));
        } else if (allowLoginUI) {
            session = new Session(SessionState.CLOSED_LOGIN_FAILED, new ArrayList<String>());
            exception = new FacebookException("Log in attempt failed: Facebook login is not available");
        } else {
            return null;
        }
        activeSession = session;
        if (callback != null) {
            session.callbacks.add(callback);
            session.notifyState(exception);
        }
        return session;
    }

    private void notifyState(final Exception exception) {
        final SessionState current = state;
        for (final StatusCallback callback : new ArrayList<>(callbacks)) {
            mainHandler.post(() -> callback.call(this, current, exception));
        }
    }

    /** No login activity is ever started, so no result belongs to this session. */
    public final boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public final boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public final List<String> getPermissions() {
        return new ArrayList<>(permissions);
    }

    /** Refused as a cancelled dialog would be: the session stays open with its old permissions. */
    public final void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
        state = SessionState.OPENED_TOKEN_UPDATED;
        notifyState(new FacebookOperationCanceledException("User canceled log in."));
    }

    public final void closeAndClearTokenInformation() {
        synchronized (Session.class) {
            cachedPermissions = null;
            userId = null;
        }
        // Callbacks are not told of the close here, unlike the SDK, which reports CLOSED to them.
        state = SessionState.CLOSED;
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class NewPermissionsRequest {

        /**
         * The activity and permissions are dropped, so no dialog ever asks for them.
         */
        public NewPermissionsRequest(Activity activity, List<String> permissions) {}
    }
}
