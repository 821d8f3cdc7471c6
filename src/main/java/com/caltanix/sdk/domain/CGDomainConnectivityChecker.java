package com.caltanix.sdk.domain;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.utils.HttpUtils;
import com.caltanix.sdk.utils.LogUtil;

/**
 * Tries a module's domains in order off the main thread and answers, on the main thread, the first
 * one that responds, or an error when none does.
 */
public class CGDomainConnectivityChecker {
    private static final CGDomainConnectivityChecker instance = new CGDomainConnectivityChecker();

    public static CGDomainConnectivityChecker getInstance() {
        return instance;
    }

    public void registerDomainConnectivityInfo(final CGDomainConnectivityInfo info) {
        new Thread(() -> {
            String found = null;
            for (String domain : info.domains) {
                try {
                    HttpUtils.request(domain, null);
                    found = domain;
                    break;
                } catch (Exception e) {
                    LogUtil.terminal(LogUtil.LogType.w, null, "CGDomainConnectivityChecker", domain + " unreachable: " + e);
                }
            }
            final String url = found;
            CGMainThreadUtils.runOnUiThread(() -> info.callback.domainConnectivityCheckCallback(
                    url == null ? CGError.DomainConnectivityCheckFailed : null, url, info.subModule));
        }).start();
    }
}
