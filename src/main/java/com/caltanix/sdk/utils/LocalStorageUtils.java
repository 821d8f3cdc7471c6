/*
 * Stores, reads and removes string values by key in one private SharedPreferences file that all
 * callers share; each call looks the file up again from the context it is given.
 */
package com.caltanix.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values the SDK keeps between runs, in the app's shared preferences.
 */
public class LocalStorageUtils {
    private static final String PREFS_NAME = "cg_sdk_local_storage";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void save(Context context, String key, String value) {
        // apply writes to disk in the background, yet a retrieve made right after already sees the
        // new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static String retrieve(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void wipe(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
