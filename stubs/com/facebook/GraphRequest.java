// Stand-in for the Facebook SDK's Graph API requests (Facebook's servers are not reachable here),
// answered from an in-memory graph of paths to objects. "/me" names the access token's user; a
// request without a token is an error. GET answers what is stored at the path, else an error. POST
// stores the parameters as a new object under a new id, adds it to the path's "data" list and
// answers {"id": id}; a path that holds an object, not a list, is an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private static final Map<String, JSONObject> graph = new HashMap<>();
    private static long lastId = 100000000000000L;

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    /**
     * Puts an object at a path, as Facebook holds it (an account, a friends list {"data": [...]}).
     */
    public static synchronized void store(String path, JSONObject object) {
        graph.put(path, object);
    }

    /**
     * Runs the request and hands its response to the callback on the main thread.
     */
    public void executeAsync() {
        GraphResponse response = execute();
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
    }

    private GraphResponse execute() {
        if (accessToken == null) {
            return new GraphResponse(null, "An active access token must be used");
        }
        String path = graphPath.replaceFirst("^/me(?=/|$)", "/" + accessToken.getUserId());
        synchronized (GraphRequest.class) {
            JSONObject stored = graph.get(path);
            if (httpMethod == HttpMethod.GET) {
                return stored == null ? new GraphResponse(null, "Nothing at " + path) : new GraphResponse(stored, null);
            }
            try {
                if (stored == null) {
                    stored = new JSONObject().put("data", new JSONArray());
                    graph.put(path, stored);
                }
                JSONArray list = stored.optJSONArray("data");
                if (list == null) {
                    return new GraphResponse(null, "Cannot post to " + path);
                }
                String id = String.valueOf(++lastId);
                JSONObject created = new JSONObject().put("id", id);
                for (String key : parameters.keySet()) {
                    created.put(key, parameters.getString(key));
                }
                graph.put("/" + id, created);
                list.put(created);
                return new GraphResponse(new JSONObject().put("id", id), null);
            } catch (JSONException e) {
                return new GraphResponse(null, e.getMessage());
            }
        }
    }
}
