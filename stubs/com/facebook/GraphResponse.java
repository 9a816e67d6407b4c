// Stand-in for the Facebook SDK, whose services can't be reached here (see README.md).
package com.facebook;

import org.json.JSONObject;

/** Stand-in for the Facebook SDK: the answer to a Graph request, its JSON or its error. */
public class GraphResponse {
    private final JSONObject jsonObject;
    private final FacebookRequestError error;

    GraphResponse(JSONObject jsonObject, FacebookRequestError error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
