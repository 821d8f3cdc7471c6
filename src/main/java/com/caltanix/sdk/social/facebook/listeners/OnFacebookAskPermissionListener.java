package com.caltanix.sdk.social.facebook.listeners;

import com.caltanix.sdk.CGError;

/**
 * Result of asking for Facebook permissions: granted, or an error.
 */
public interface OnFacebookAskPermissionListener {
    void onSuccess();

    void onError(CGError error);
}
