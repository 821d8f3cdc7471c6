package com.caltanix.sdk.domain;

import com.caltanix.sdk.CGError;

/**
 * Answer of a domain check: the first domain that responded, or an error when none did.
 */
public interface CGDomainConnectivityCheckCallback {
    void domainConnectivityCheckCallback(CGError error, String url, String subModule);
}
