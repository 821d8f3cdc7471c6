package com.caltanix.sdk.social.facebook.listeners;

import com.caltanix.sdk.CGError;

/**
 * Result of opening the Facebook friend finder.
 */
public interface FriendsFinderCallback {
    void onSuccess();

    void onError(CGError error);
}
