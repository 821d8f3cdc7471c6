package com.caltanix.sdk.social.facebook.listeners;

import com.caltanix.sdk.CGError;

import org.json.JSONArray;

/**
 * Result of a Facebook friends request: the friends' array, or an error.
 */
public interface OnFacebookGetGameFriendsListener {
    void onSuccess(JSONArray friends);

    void onError(CGError error);
}
