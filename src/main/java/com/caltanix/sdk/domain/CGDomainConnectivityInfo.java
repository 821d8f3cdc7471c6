package com.caltanix.sdk.domain;

import java.util.List;

/**
 * The domains a module may use, in order of preference, and where to answer which one works.
 */
public class CGDomainConnectivityInfo {
    final List<String> domains;
    final String subModule;
    final CGDomainConnectivityCheckCallback callback;

    public CGDomainConnectivityInfo(List<String> domains, String subModule, CGDomainConnectivityCheckCallback callback) {
        this.domains = domains;
        this.subModule = subModule;
        this.callback = callback;
    }
}
