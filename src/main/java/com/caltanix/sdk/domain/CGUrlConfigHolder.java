/*
 * Keeps the push event report URL read from the SDK config's "urls" section.
 */
package com.caltanix.sdk.domain;

import org.json.JSONObject;

/**
 * Default URLs from the SDK config's "urls" section.
 */
public class CGUrlConfigHolder {
    private static String pushEventReportUrl;

    public static void initialize(JSONObject config) {
        // A null section or a missing key leaves the URL null.
        pushEventReportUrl = config == null ? null : config.optString("push_event_report_url", null);
    }

    public static String getPushEventReportUrl() {
        return pushEventReportUrl;
    }
}
