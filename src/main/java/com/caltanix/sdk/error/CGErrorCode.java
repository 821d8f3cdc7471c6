package com.caltanix.sdk.error;

/**
 * A module's error code, from which CGSDKError.createError makes an error.
 */
public interface CGErrorCode {
    int getCode();

    String getMessage();
}
