/*
 * Tests the VkSet file helpers after a real launch. It covers the mark file the launch creates,
 * the one-byte Unity state, and a GPU list file written over the bundled one. It also checks how
 * these together make the next launch choose -force-vulkan or -force-gles.
 */
package com.vk.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class VkSetTest {

    @Test
    public void markAndStateFilesDecideTheNextLaunch() throws Exception {
        TestSupport.launchWithGpu("Mali-G78");
        // The launch leaves a mark, so creating it again fails, and no state has been written yet,
        // which reads as -1.
        assertTrue(VkSet.MarkFileIsExists());
        assertFalse(VkSet.CreateMarkFile());
        assertEquals(-1, VkSet.ReadUnityState());

        VkSet.WriteUnityState((byte) 7);
        assertEquals(7, VkSet.ReadUnityState());
        // With a state written, JudgeMarkFile answers false and resets the state to 0. A second
        // call then answers true.
        assertFalse(VkSet.JudgeMarkFile());
        assertEquals(0, VkSet.ReadUnityState());
        assertTrue(VkSet.JudgeMarkFile());

        // For Mali-G78, DeleteMarkFileUseRFile removes the mark, and without a mark the next
        // launch picks Vulkan.
        assertTrue(VkSet.DeleteMarkFileUseRFile());
        assertFalse(VkSet.MarkFileIsExists());
        assertEquals("-force-vulkan", TestSupport.launchWithGpu("Mali-G78"));

        assertTrue(VkSet.DeleteMarkFile());
        // Recreating the mark by hand before launching makes that launch pick GLES.
        assertTrue(VkSet.CreateMarkFile());
        assertEquals("-force-gles", TestSupport.launchWithGpu("Mali-G78"));
    }

    @Test
    public void rFileDeletesNoMarkForAGpuItDoesNotList() throws Exception {
        TestSupport.launchWithGpu("Adreno (TM) 740");
        assertTrue(VkSet.CreateMarkFile());
        // For this GPU the call removes nothing and answers false, so the mark stays.
        assertFalse(VkSet.DeleteMarkFileUseRFile());
        assertTrue(VkSet.MarkFileIsExists());
    }

    @Test
    public void writtenListWinsOverTheAssetAndTheLastCheckIsReported() throws Exception {
        assertEquals("-force-gles", TestSupport.launchWithGpu("Mali-G57 MC2"));
        assertEquals("Mali-G57 MC2", VkSet.GetDeviceGpu());
        assertFalse(VkSet.CommandIsVulkan());

        // A written gpus_p.json that lists this GPU takes precedence over the bundled list on the
        // next launch.
        VkSet.WhiteFile("gpus_p.json", "{\"AllowDevice\":[\"Mali-G57 MC2\"]}".getBytes(StandardCharsets.UTF_8));
        assertEquals("-force-vulkan", TestSupport.launchWithGpu("Mali-G57 MC2"));
        assertTrue(VkSet.CommandIsVulkan());

        VkSet.WhiteFile("gpus_p.json", "{\"Other\":[]}".getBytes(StandardCharsets.UTF_8));
        // A list file without the AllowDevice key makes ReadUnityFiles answer false.
        assertFalse(VkSet.ReadUnityFiles("vulkan_set/gpus_p.json"));
    }
}
