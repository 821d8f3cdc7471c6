package com.caltanix.sdk.social.facebook.listeners;

import com.caltanix.sdk.CGError;

/**
 * Result of a Facebook gaming video upload: the new video's id, or an error.
 */
public interface OnFacebookGamingVideoShareListener {
    void onSuccess(String videoId);

    void onError(CGError error);
}
