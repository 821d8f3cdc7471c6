package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvotix.LaunchActivity.RIALaunchActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * Starts the program as a device does (the stand-in server up, RIALaunchActivity launched) and
 * waits for answers that arrive from other threads.
 */
public final class TestSupport {

    public static ActivityController<RIALaunchActivity> launch() throws Exception {
        StandInServer.start();
        return Robolectric.buildActivity(RIALaunchActivity.class).setup();
    }

    /**
     * Launches on a device with that GPU and answers the command line Unity was started with.
     */
    public static String launchWithGpu(String gpu) throws Exception {
        System.setProperty("gpu.renderer", gpu);
        return launch().get().getIntent().getStringExtra("unity");
    }

    /**
     * Runs the main looper until the condition holds, failing after ten seconds.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached in time");
    }
}
