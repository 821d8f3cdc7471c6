package com.caltanix.sdk.bi;

import org.json.JSONObject;

/**
 * The BI reporting module: holds the endpoint that the SDK config's "bi" section names.
 */
public class CGBi {
    private static final CGBi instance = new CGBi();
    private String endpoint;

    public static CGBi getInstance() {
        return instance;
    }

    public void initialize(JSONObject config) {
        endpoint = config == null ? null : config.optString("endpoint", null);
    }

    public String getEndpoint() {
        return endpoint;
    }
}
