/*
 * Lists the Facebook part's failures as codes 3101–3106 with their messages, for
 * CGSDKError.createError.
 */
package com.caltanix.sdk.error;

/**
 * The Facebook part's error codes.
 */
public enum CGFacebookErrorCode implements CGErrorCode {
    /**
     * These codes are separate from CGError's 3001–3004 Facebook constants, which belong to a
     * different error type.
     */
    REFLECT_GET_ANON_ID_FAILED(3101, "Facebook getAnonymousAppDeviceGUID could not be called"),
    NO_ACTIVE_CONTEXT(3102, "No active context"),
    CONTENT_MISSING(3103, "The link, file or message is missing"),
    REQUEST_FAILED(3104, "The request failed"),
    CANCELLED(3105, "Cancelled by the user"),
    NO_PAYLOAD(3106, "The game was not opened with a payload");

    private final int code;
    private final String message;

    CGFacebookErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
