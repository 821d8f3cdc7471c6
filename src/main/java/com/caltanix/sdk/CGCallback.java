package com.caltanix.sdk;

import org.json.JSONObject;

/**
 * The answer of an SDK call: its result as JSON, or an error.
 */
public interface CGCallback {
    void onSuccess(JSONObject result);

    void onError(CGError error);
}
