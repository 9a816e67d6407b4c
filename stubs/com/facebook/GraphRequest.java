// Stand-in for the Facebook SDK, whose services can't be reached here (see README.md).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK: a Graph request. Facebook is not here, so this stand-in holds the
 * users (addUser) and answers "/me" and "/me/friends" for the user of the request's token, and an
 * error when there is no valid token. The answer is posted to the main thread.
 */
public class GraphRequest {
    public static final int INVALID_TOKEN = 190;
    public static final int UNKNOWN_PATH = 2500;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private static final Map<String, JSONObject> users = new HashMap<>();

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters;

    /**
     * The httpMethod argument is ignored here, unlike the real SDK, which sends the request with
     * that method.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "/me", null, HttpMethod.GET,
                response -> callback.onCompleted(response.getJSONObject(), response));
    }

    /** Adds a user to the stand-in's Facebook, with the ids of the user's friends. */
    public static void addUser(String id, String name, String email, String... friendIds) {
        try {
            users.put(id, new JSONObject().put("id", id).put("name", name).putOpt("email", email)
                    .put("friends", new JSONArray(Arrays.asList(friendIds))));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        // Unlike the real SDK, no network call is made and nothing is returned: the answer is
        // built from the in-memory users and posted to the main thread.
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(execute()));
    }

    private GraphResponse execute() {
        if (accessToken == null || accessToken.isExpired()) {
            return new GraphResponse(null, new FacebookRequestError(INVALID_TOKEN, "An active access token is required"));
        }
        JSONObject user = users.get(accessToken.getUserId());
        try {
            if (user == null) {
                user = new JSONObject().put("id", accessToken.getUserId()).put("friends", new JSONArray());
            }
            if (graphPath.equals("/me")) {
                String fields = parameters.getString("fields", "id,name");
                JSONObject me = new JSONObject();
                for (String field : fields.split(",")) {
                    // A friends field is dropped here, unlike the Graph API, which can return that
                    // edge within /me.
                    if (!field.equals("friends")) {
                        me.putOpt(field.trim(), user.opt(field.trim()));
                    }
                }
                return new GraphResponse(me, null);
            }
            if (graphPath.equals("/me/friends")) {
                JSONArray data = new JSONArray();
                JSONArray friendIds = user.getJSONArray("friends");
                for (int i = 0; i < friendIds.length(); i++) {
                    JSONObject friend = users.get(friendIds.getString(i));
                    if (friend != null) {
                        data.put(new JSONObject().put("id", friend.get("id")).put("name", friend.get("name")));
                    }
                }
                return new GraphResponse(new JSONObject().put("data", data)
                        .put("summary", new JSONObject().put("total_count", friendIds.length())), null);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new GraphResponse(null, new FacebookRequestError(UNKNOWN_PATH, "Unknown path " + graphPath));
    }
}
