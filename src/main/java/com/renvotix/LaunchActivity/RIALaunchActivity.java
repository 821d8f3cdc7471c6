/*
 * Unity launch activity that ties two SDKs into its lifecycle: VkSet is set up first and supplies
 * the Unity command line, while CGSdk is given the create, activity-result and permission-result
 * callbacks.
 */
package com.renvotix.LaunchActivity;

import android.content.Intent;
import android.os.Bundle;

import com.caltanix.sdk.CGSdk;
import com.unity3d.player.UnityPlayerActivity;
import com.vk.set.VkSet;

public class RIALaunchActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // --- VK SET: initialised before super.onCreate ---
        VkSet.Init(this);

        // Calling super.onCreate only after VkSet.Init keeps that setup ahead of the Unity
        // player's own creation; CGSdk then gets the same savedInstanceState.
        super.onCreate(savedInstanceState);

        CGSdk.onCreate(this, savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        CGSdk.onActivityResult(this, requestCode, resultCode, data);
    }

    // Pass permissions to Century sdk
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // CGSdk sees permission results before the Unity base class handles them.
        CGSdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // --- VK SET: command-line args ---
    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        // The command line is replaced entirely by whatever VkSet returns for it.
        return VkSet.GetUnityCommand(cmdLine);
    }
}
