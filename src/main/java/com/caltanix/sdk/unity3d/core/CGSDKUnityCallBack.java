package com.caltanix.sdk.unity3d.core;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * Implemented by the game's Unity side: receives the SDK's answers, each a JSON message whose
 * "callbackFunctionName" names the Unity handler.
 */
public interface CGSDKUnityCallBack extends Proguard {
    void onCallBack(String message);
}
