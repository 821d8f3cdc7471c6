package com.caltanix.sdk.network.client;

import com.caltanix.sdk.error.CGErrorCode;
import com.caltanix.sdk.error.CGSDKError;

/**
 * A failed payment server request: the server's error code and message, or -1 and the cause when
 * no answer came.
 */
public class NetworkError {
    private final int code;
    private final String message;

    public NetworkError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * The module's error for the failure, noting the network code and message as its context.
     */
    public CGSDKError toCGSDKError(CGErrorCode errorCode) {
        CGSDKError err = CGSDKError.createError(errorCode);
        err.setUniContext(toString());
        return err;
    }

    @Override
    public String toString() {
        return "network error " + code + ": " + message;
    }
}
