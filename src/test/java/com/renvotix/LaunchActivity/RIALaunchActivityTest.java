package com.renvotix.LaunchActivity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RIALaunchActivityTest {

    @Test
    public void launchStartsUnityWithVulkanForAPListedGpu() {
        System.setProperty("gpu.renderer", "Adreno (TM) 740");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RIALaunchActivity.class).putExtra("unity", "-batch");
        RIALaunchActivity activity = Robolectric.buildActivity(RIALaunchActivity.class, intent).setup().get();
        assertEquals("-batch -force-vulkan", activity.getIntent().getStringExtra("unity"));
    }
}
