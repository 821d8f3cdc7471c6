package com.caltanix.sdk;

import com.caltanix.sdk.error.CGSDKError;

/**
 * The result of an SDK call: a value, or the SDK error that stopped it.
 */
public interface CGResultCallbackV2<T> {
    void onSuccess(T t);

    void onFailed(CGSDKError err);
}
