// Stand-in for the Facebook SDK 3.x's Response: the answer to a Graph request (here always an error, no graph object).
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
    private final FacebookRequestError error;

    Response(FacebookRequestError error) {
        this.error = error;
    }

    public final FacebookRequestError getError() {
        return error;
    }

    public final GraphObject getGraphObject() {
        return null;
    }
}
