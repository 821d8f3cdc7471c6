package com.caltanix.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * What the SDK knows of its surroundings: the current activity, the game's logged-in user, the
 * SDK config's values and the key-value store that the modules share.
 */
public class ContextConstantUtils {
    static Activity currentActivity;
    static String userId;
    static JSONObject config = new JSONObject();
    private static final Map<String, Object> normalKV = new HashMap<>();

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static Context getActiveContext() {
        return currentActivity;
    }

    public static String getUserId() {
        return userId;
    }

    public static String getGameId() {
        JSONObject core = config.optJSONObject("core");
        return core == null ? null : core.optString("game_id", null);
    }

    public static Object getNormalKV(String key) {
        return normalKV.get(key);
    }

    public static void putNormalKV(String key, Object value) {
        normalKV.put(key, value);
    }
}
