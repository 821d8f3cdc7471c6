/*
 * Reports whether the app may show notifications.
 */
package com.caltanix.sdk.utils;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Facts about the device the game runs on.
 */
public class DeviceUtils {
    public static boolean isNotificationEnabled(Context context) {
        // A null context or a missing NotificationManager reads as disabled instead of throwing.
        NotificationManager manager = context == null ? null : context.getSystemService(NotificationManager.class);
        return manager != null && manager.areNotificationsEnabled();
    }
}
