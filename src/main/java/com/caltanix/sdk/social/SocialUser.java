package com.caltanix.sdk.social;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A social platform's user: the id and the name the platform gives.
 */
public class SocialUser {
    private final String id;
    private final String name;

    public SocialUser(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id).put("name", name);
        } catch (JSONException e) {
            // Only a non-finite number is refused, and neither field is one.
        }
        return json;
    }
}
