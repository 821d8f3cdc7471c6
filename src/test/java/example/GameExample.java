package example;

import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.renvotix.LaunchActivity.RIALaunchActivity;
import com.renvotix.keyboard.KeyboardObserver;
import com.unity3d.player.UnityPlayer;
import com.vk.set.VkSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import testsupport.TestSupport;

/**
 * The start (see README): launches the game on the Android host with the stand-in server up,
 * then makes the calls the game's Unity scripts make and prints what reaches Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    private static void print(String what) {
        System.out.println("[game] " + what);
    }

    @Test
    public void play() throws Exception {
        if (System.getProperty("gpu.renderer") == null) {
            System.setProperty("gpu.renderer", "Adreno (TM) 650");
        }
        StandInServer.start();
        RIALaunchActivity activity = Robolectric.buildActivity(RIALaunchActivity.class).setup().get();
        print("Unity started with: " + activity.getIntent().getStringExtra("unity"));
        print("GPU " + VkSet.GetDeviceGpu() + ", Vulkan: " + VkSet.CommandIsVulkan() + ", crash mark: " + VkSet.MarkFileIsExists());
        VkSet.WriteUnityState((byte) 1);
        print("state written: " + VkSet.ReadUnityState());

        KeyboardObserver.Start();
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        KeyboardObserver.Stop();

        CGCaffeine.registerPushNotificationListener(new CGCaffeine.OnReceivePushNotificationListener() {
            public void onReceivePushNotification(String pushToken, boolean isOpened, String info) {
                print("push: " + info);
            }

            public void onNotificationAuthorizationStatus(boolean granted) {
                print("notifications allowed: " + granted);
            }

            public void onPushRegisterReady(boolean success, String pushToken) {
                print("push registered: " + success + " " + pushToken);
            }

            public void onPushNotificationClickBack(String info) {
                print("push opened: " + info);
            }
        });
        CGSdk.onUserLogin("player-1");
        TestSupport.await(() -> CGCaffeine.getInstance().getRegisterUrl().contains("18765"));
        TestSupport.await(() -> !StandInServer.registrations.isEmpty());
        print("push register URL: " + CGCaffeine.getInstance().getRegisterUrl());

        for (String message : UnityPlayer.sentMessages) {
            print("to Unity: " + message);
        }
    }
}
