package com.caltanix.sdk.social.facebook.listeners;

import com.caltanix.sdk.CGError;

/**
 * Result of a Facebook gaming photo upload: the new photo's id, or an error.
 */
public interface OnFacebookGamingImageShareListener {
    void onSuccess(String photoId);

    void onError(CGError error);
}
