// Stand-in for the Facebook SDK 3.x's Response: the answer to a Graph request, an error or a graph object (or user list).
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.List;

public class Response {
    private final FacebookRequestError error;
    private final GraphObject graphObject;
    final List<GraphUser> users;

    Response(FacebookRequestError error) {
        this.error = error;
        this.graphObject = null;
        this.users = null;
    }

    Response(GraphObject graphObject, List<GraphUser> users) {
        this.error = null;
        this.graphObject = graphObject;
        this.users = users;
    }

    public final FacebookRequestError getError() {
        return error;
    }

    public final GraphObject getGraphObject() {
        return graphObject;
    }
}
