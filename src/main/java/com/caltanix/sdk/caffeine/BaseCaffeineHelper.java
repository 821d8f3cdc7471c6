package com.caltanix.sdk.caffeine;

import org.json.JSONObject;

/**
 * A push adapter of CGCaffeine: found by its adapter name, initialised from its config section and
 * told when the activity starts and when the game's user logs in.
 */
public abstract class BaseCaffeineHelper {

    public abstract void initialize(JSONObject config) throws Exception;

    public void onStart() {
    }

    public void onUserLogin(String userId) {
    }
}
