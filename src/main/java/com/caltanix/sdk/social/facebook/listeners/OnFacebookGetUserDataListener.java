package com.caltanix.sdk.social.facebook.listeners;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.social.SocialUser;

/**
 * Result of a Facebook user data request: the user, or an error.
 */
public interface OnFacebookGetUserDataListener {
    void onSuccess(SocialUser user);

    void onError(CGError error);
}
