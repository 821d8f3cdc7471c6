/*
 * Reads the device's Android ID, the identifier sent with orders, through one shared instance.
 */
package com.caltanix.sdk.suiteproxy;

import android.provider.Settings;

import com.caltanix.sdk.ContextConstantUtils;

/**
 * Reads the device identifiers that the SDK sends with orders.
 */
public class CGSPrivacyDataManager {
    private static final CGSPrivacyDataManager instance = new CGSPrivacyDataManager();

    public static CGSPrivacyDataManager getInstance() {
        return instance;
    }

    /**
     * Uses the content resolver of ContextConstantUtils' active context, so that context must be
     * set before the first call.
     */
    public String getAndroidID() {
        return Settings.Secure.getString(ContextConstantUtils.getActiveContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
