/*
 * Lists the web-pay cashier's failures as codes 4001–4009 with their messages, from which
 * CGSDKError.createError makes errors.
 */
package com.caltanix.sdk.error;

/**
 * The web-pay cashier's errors.
 */
public enum CGWebPayErrorCode implements CGErrorCode {
    /**
     * CGSDKError copies only the number and the message, so callers tell errors apart by code.
     * NetworkError.toCGSDKError pairs one of these codes with the network failure as context.
     */
    IAP_NOT_INITIALIZED(4001, "Google billing not started or currency not set"),
    PRODUCT_IDS_EMPTY(4002, "No product ids given"),
    FPCS_CONFIG_MISSING(4003, "Payment app id missing from the config"),
    INIT_REQUEST_FAILED(4004, "Product list request failed"),
    SERVER_EMPTY_LIST(4005, "Server listed no products for the currency"),
    MISSING_REQUIRED_PARAMS(4006, "Product id, product name, game name and product icon are required"),
    NOT_INITIALIZED(4007, "Web pay not initialized"),
    PRODUCT_NOT_FOUND(4008, "Product not in the web-pay product list"),
    CASHIER_REQUEST_FAILED(4009, "Cashier order request failed");

    private final int code;
    private final String message;

    CGWebPayErrorCode(int code, String message) {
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
