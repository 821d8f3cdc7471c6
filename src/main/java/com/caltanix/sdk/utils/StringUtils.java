package com.caltanix.sdk.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class StringUtils {
    /**
     * Adds a trailing slash when the string has none.
     */
    public static String supplementingSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }

    public static String convertNullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * The key's value as a string, or "" when it is missing or null.
     */
    public static String getStringFromJsonObject(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }
}
