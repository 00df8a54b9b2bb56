// Stand-in for the Facebook SDK 3.x's Graph Request: no Graph API is reached; with a session open for a test's account,
// "me" and "me/friends" answer from that account and a POST to "me/feed" with publish_actions gets a post id; every other
// request completes with an error.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    private final Session session;
    private final String graphPath;
    private final Callback callback;

    /**
     * The parameters and httpMethod arguments are dropped here, while the SDK's Request keeps them
     * and sends them with the call.
     */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, response -> callback.onCompleted((GraphUser) response.getGraphObject(), response));
    }

    public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
        return new Request(session, "me/friends", null, HttpMethod.GET, response -> callback.onCompleted(response.users, response));
    }

    public static RequestAsyncTask executeBatchAsync(Request... requests) {
        RequestAsyncTask task = new RequestAsyncTask(requests);
        task.execute();
        return task;
    }

    void complete() {
        if (callback == null) return;
        // Error code -1 with this message stands for every failure, where the SDK reports the
        // service's own error.
        Response response = new Response(new FacebookRequestError(-1, null, "Facebook Graph API is not reachable"));
        if (session != null && session.isOpened() && Session.userId != null) {
            if (graphPath.equals("me")) {
                response = new Response(user(Session.userId, Session.userName), null);
            } else if (graphPath.equals("me/friends")) {
                List<GraphUser> friends = new ArrayList<>();
                // Each friend's name is its id, since the test account stores only ids.
                for (String id : Session.friendIds) friends.add(user(id, id));
                response = new Response(null, friends);
            } else if (graphPath.equals("me/feed") && session.getPermissions().contains("publish_actions")) {
                // The post id is the user id plus _1 (user 42 gets 42_1), the same for every post,
                // unlike an id the service assigns.
                response = new Response(user(Session.userId + "_1", null), null);
            }
        }
        callback.onCompleted(response);
    }

    private static GraphUser user(final String id, final String name) {
        return new GraphUser() {
            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public JSONObject getInnerJSONObject() {
                try {
                    return new JSONObject().put("id", id).put("name", name);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }
}
