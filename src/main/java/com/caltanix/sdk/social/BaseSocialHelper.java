package com.caltanix.sdk.social;

import android.content.Intent;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.utils.LogUtil;

import org.json.JSONObject;

/**
 * A social platform's helper: initialised from its config section, it signs the user in and out,
 * sends events, and takes the activity's resume and results.
 */
public abstract class BaseSocialHelper {
    protected JSONObject helperConfig;
    protected boolean helperInitialized = false;

    public abstract String getPlatformName();

    public abstract void initialize(JSONObject config) throws Exception;

    public abstract boolean isHelperInitialized();

    public abstract boolean isUserLoggedIn();

    public abstract void login(CGCallback callback);

    public abstract void logout();

    public abstract void onUserLogin(String userId);

    public void onResume() {
        LogUtil.terminal(LogUtil.LogType.d, null, getPlatformName(), "onResume, logged in: " + isUserLoggedIn());
    }

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void userUpdate(CGCallback callback);

    public abstract void onTraceData(String eventName, JSONObject params, int whichDataChannel);
}
