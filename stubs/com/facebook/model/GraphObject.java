// Stand-in for the Facebook SDK 3.x's GraphObject: a Graph API JSON object.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
    JSONObject getInnerJSONObject();
}
