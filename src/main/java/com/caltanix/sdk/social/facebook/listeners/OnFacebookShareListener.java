package com.caltanix.sdk.social.facebook.listeners;

import com.caltanix.sdk.CGError;

/**
 * Result of a Facebook share: the new post's id, or an error.
 */
public interface OnFacebookShareListener {
    void onSuccess(String postId);

    void onError(CGError error);
}
