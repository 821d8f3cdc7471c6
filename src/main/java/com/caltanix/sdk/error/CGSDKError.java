/*
 * Builds SDK errors from CGErrorCode values by copying the code and message, and lets the caller
 * attach a context note before the error is turned into JSON.
 */
package com.caltanix.sdk.error;

import com.caltanix.sdk.proguardkeep.Proguard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An SDK error made from a module's error code, with an optional note on where it arose.
 */
public class CGSDKError implements Proguard {
    private final int uniCode;
    private final String message;
    /**
     * Stays null unless setUniContext is called; NetworkError.toCGSDKError sets it to the network
     * failure's description.
     */
    private String uniContext;

    private CGSDKError(int uniCode, String message) {
        this.uniCode = uniCode;
        this.message = message;
    }

    public static CGSDKError createError(CGErrorCode code) {
        return new CGSDKError(code.getCode(), code.getMessage());
    }

    public int getUniCode() {
        return uniCode;
    }

    public void setUniContext(String uniContext) {
        this.uniContext = uniContext;
    }

    public String toJsonString() {
        try {
            // Because org.json's put removes a key given null, "context" is left out until a
            // context has been set.
            return new JSONObject().put("code", uniCode).put("message", message).put("context", uniContext).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
