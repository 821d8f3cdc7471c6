package com.caltanix.sdk.payment;

import android.text.TextUtils;

import java.util.List;

/**
 * List helpers for the payment code.
 */
public class ListUtils {
    /**
     * Removes null and empty strings in place; a null list is left alone.
     */
    public static void removeEmptyStrings(List<String> list) {
        if (list != null) {
            list.removeIf(TextUtils::isEmpty);
        }
    }
}
