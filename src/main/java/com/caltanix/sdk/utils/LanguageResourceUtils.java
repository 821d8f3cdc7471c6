package com.caltanix.sdk.utils;

import android.content.res.Resources;

import com.caltanix.sdk.ContextConstantUtils;

/**
 * The device's and the game's languages as BCP 47 tags.
 */
public class LanguageResourceUtils {
    /**
     * The system's first language.
     */
    public static String getDeviceLanguageTag() {
        return Resources.getSystem().getConfiguration().getLocales().get(0).toLanguageTag();
    }

    /**
     * The language the game's resources are shown in (the app's own choice, else the system's).
     */
    public static String getGameLanguageTag() {
        return ContextConstantUtils.getActiveContext().getResources().getConfiguration().getLocales().get(0).toLanguageTag();
    }
}
