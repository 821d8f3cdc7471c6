package com.caltanix.sdk;

import android.content.Intent;

import org.json.JSONObject;

/**
 * An SDK module: initialised by CGSdk from its section of the SDK config, then told of the
 * activity's lifecycle and of the game's user login.
 */
public abstract class BaseModule {
    protected boolean moduleInitialized = false;

    public abstract void initialize(JSONObject config) throws Exception;

    public boolean isModuleInitialized() {
        return moduleInitialized;
    }

    public abstract boolean isHelperEnabled(String helperName);

    public abstract boolean isUserLoginRequired();

    public void onStart() {
    }

    public void onUserLogin(String userId) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
    }
}
