/*
 * Checks which graphics flag RIALaunchActivity adds to the Intent's "unity" extra for a GPU name
 * set in the gpu.renderer system property. It also checks that launching enables the SDK's
 * "google" helper.
 */
package com.renvotix.LaunchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.caltanix.sdk.caffeine.CGCaffeine;
import com.vk.set.VkSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class RIALaunchActivityTest {

    @Test
    public void pListedGpuStartsVulkanAfterTheIntentsOwnArgumentsAndTheSdkStarts() throws Exception {
        System.setProperty("gpu.renderer", "Adreno (TM) 740");
        // The Intent already carries "-batch" in its "unity" extra. The launch appends its flag
        // after a space rather than replacing that value.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RIALaunchActivity.class).putExtra("unity", "-batch");
        RIALaunchActivity activity = Robolectric.buildActivity(RIALaunchActivity.class, intent).setup().get();

        assertEquals("-batch -force-vulkan", activity.getIntent().getStringExtra("unity"));
        assertTrue(CGCaffeine.getInstance().isHelperEnabled("google"));
    }

    @Test
    public void rListedGpuFallsBackToGlesAfterItsFirstLaunchUnlessTheGameWroteAState() throws Exception {
        // With no state written, this GPU gets Vulkan on its first launch and GLES on the second.
        assertEquals("-force-vulkan", TestSupport.launchWithGpu("Adreno (TM) 650"));
        assertEquals("-force-gles", TestSupport.launchWithGpu("Adreno (TM) 650"));

        // Once the game writes a state, the next launch returns to Vulkan one more time, then
        // falls back to GLES again.
        VkSet.WriteUnityState((byte) 1);
        assertEquals("-force-vulkan", TestSupport.launchWithGpu("Adreno (TM) 650"));
        assertEquals("-force-gles", TestSupport.launchWithGpu("Adreno (TM) 650"));
    }

    @Test
    public void unlistedGpuStartsGles() throws Exception {
        // A GPU that no list names gets GLES from its very first launch.
        assertEquals("-force-gles", TestSupport.launchWithGpu("PowerVR Rogue GE8320"));
    }
}
