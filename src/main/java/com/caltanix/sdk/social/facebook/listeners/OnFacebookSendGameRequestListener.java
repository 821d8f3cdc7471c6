package com.caltanix.sdk.social.facebook.listeners;

import com.caltanix.sdk.CGError;

/**
 * Result of a Facebook game request: the new request's id, or an error.
 */
public interface OnFacebookSendGameRequestListener {
    void onSuccess(String requestId);

    void onError(CGError error);
}
