/*
 * Defines the SDK's fixed errors as shared constants, each a code and a message, and turns any
 * error into the {"code","message"} JSON that callbacks and Unity receive.
 */
package com.caltanix.sdk;

import com.caltanix.sdk.proguardkeep.Proguard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An SDK error: a code and a message, handed to callbacks and sent to Unity as JSON.
 */
public class CGError implements Proguard {
    /**
     * The constants use 1001 for the domain check, 2001 for billing setup and 3001–3004 for
     * Facebook; the billing helper builds its own 2002–2006 errors through the public constructor.
     */
    public static final CGError DomainConnectivityCheckFailed = new CGError(1001, "No domain answered the connectivity check");
    public static final CGError InitGoogleIabFailed = new CGError(2001, "Google IAB initialization failed");
    public static final CGError FacebookSDKNotInited = new CGError(3001, "Facebook SDK not initialized");
    public static final CGError FacebookNotLoggedIn = new CGError(3002, "Facebook user not logged in");
    public static final CGError FacebookGetUserDataFailed = new CGError(3003, "Facebook get user data failed");
    public static final CGError FacebookGetFriendsDataFailed = new CGError(3004, "Facebook get friends data failed");

    private final int errCode;
    private final String errMsg;

    public CGError(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public int getErrCode() {
        return errCode;
    }

    /**
     * Only the code has a getter, so the message leaves only through this JSON. A null message
     * drops the "message" key, because org.json's put removes a key given null.
     */
    public String toJsonString() {
        try {
            return new JSONObject().put("code", errCode).put("message", errMsg).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
