/*
 * Runs the game's flow once as a test, starting with a launch of RIALaunchActivity while
 * StandInServer runs. It then makes the calls a game's scripts would make: GPU and state checks,
 * the keyboard observer, push registration, Google Play purchases, the web cashier and Facebook
 * login. SDK answers arrive asynchronously, so each step waits through TestSupport.await until the
 * expected callback name or value appears before the next step starts. At the end it prints every
 * message Unity received.
 */
package example;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.payment.webpaycashier.CGWebPayCashier;
import com.caltanix.sdk.social.facebook.CGFacebookHelper;
import com.caltanix.sdk.social.facebook.FacebookAnonymousIdProvider;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.unity3d.payment.CGGoogleiabWrapper;
import com.caltanix.sdk.unity3d.payment.CGWebPayCashierWrapper;
import com.facebook.login.LoginManager;
import com.renvotix.LaunchActivity.RIALaunchActivity;
import com.renvotix.keyboard.KeyboardObserver;
import com.unity3d.player.UnityPlayer;
import com.vk.set.VkSet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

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

    /** The game's Unity receiver of SDK answers. */
    private final List<String> answers = new CopyOnWriteArrayList<>();
    /**
     * Delegate given to both payment wrappers. It records each answer so awaitAnswer can find it,
     * and prints it.
     */
    private final CGSDKUnityCallBack unity = message -> {
        answers.add(message);
        print("SDK answer: " + message);
    };

    private static void print(String what) {
        System.out.println("[game] " + what);
    }

    /**
     * Matches the name with its surrounding double quotes, so a name that is only the prefix of a
     * longer quoted name does not count.
     */
    private void awaitAnswer(String callbackFunctionName) throws InterruptedException {
        TestSupport.await(() -> answers.stream().anyMatch(answer -> answer.contains("\"" + callbackFunctionName + "\"")));
    }

    @Test
    public void play() throws Exception {
        // A renderer passed with -Dgpu.renderer is kept; otherwise this GPU, which the launch
        // tests show starting with Vulkan on a first launch, is used.
        if (System.getProperty("gpu.renderer") == null) {
            System.setProperty("gpu.renderer", "Adreno (TM) 650");
        }
        StandInServer.start();
        RIALaunchActivity activity = Robolectric.buildActivity(RIALaunchActivity.class).setup().get();
        print("Unity started with: " + activity.getIntent().getStringExtra("unity"));
        print("GPU " + VkSet.GetDeviceGpu() + ", Vulkan: " + VkSet.CommandIsVulkan() + ", crash mark: " + VkSet.MarkFileIsExists());
        // Writing a state as the game does; the launch tests show this makes the next launch on
        // this GPU return to Vulkan once.
        VkSet.WriteUnityState((byte) 1);
        print("state written: " + VkSet.ReadUnityState());

        KeyboardObserver.Start();
        // One layout pass between Start and Stop makes the observer send the current keyboard
        // height to Unity once.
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
        // Waits for the register URL to contain 18765 before logging in. The next wait then
        // expects StandInServer to have recorded a registration.
        TestSupport.await(() -> CGCaffeine.getInstance().getRegisterUrl().contains("18765"));
        CGSdk.onUserLogin("player-1");
        TestSupport.await(() -> !StandInServer.registrations.isEmpty());
        print("push register URL: " + CGCaffeine.getInstance().getRegisterUrl());

        CGGoogleiabWrapper.setDelegate(unity);
        CGGoogleiabWrapper.startHelper("[\"gem_100\",\"vip_month\"]");
        awaitAnswer("OnPaymentInitializeSuccess");
        // The billing client used here answers the country of the device's locale.
        CGGoogleiabWrapper.fetchStoreCountryCode();
        awaitAnswer("OnFetchStoreCountryCodeComplete");
        // This ends in OnPaymentPurchaseError because the billing client's purchase flow reports
        // that the user cancelled.
        CGGoogleiabWrapper.buy("gem_100", "cargo-1");
        awaitAnswer("OnPaymentPurchaseError");

        // Set on the shared cashier instance before initializeWebPay runs.
        CGWebPayCashier.getInstance().currency = "USD";
        CGWebPayCashierWrapper.setDelegate(unity);
        CGWebPayCashierWrapper.initializeWebPay("[\"gem_100\",\"gem_500\"]");
        awaitAnswer("OnInitializeWebPaySuccess");
        CGWebPayCashierWrapper.launchCashier("{\"productId\":\"gem_500\",\"productName\":\"500 Gems\","
                + "\"gameName\":\"Idle\",\"productIcon\":\"gem.png\",\"throughCargo\":\"cargo-2\"}");
        awaitAnswer("OnCashierLaunched");

        // Signs the Facebook user in before the helper's login. The wait below expects that login
        // to succeed.
        LoginManager.getInstance().signIn("10001", "Ada");
        CGFacebookHelper.getInstance().login(new CGCallback() {
            public void onSuccess(JSONObject user) {
                answers.add("facebook " + user);
                print("Facebook user: " + user);
            }

            public void onError(CGError error) {
                print("Facebook login failed: " + error.toJsonString());
            }
        });
        // Only onSuccess adds to answers here, so a failed login makes this wait time out and fail
        // the test.
        TestSupport.await(() -> answers.stream().anyMatch(answer -> answer.startsWith("facebook")));
        print("Facebook anonymous id: " + FacebookAnonymousIdProvider.getAnonymousId());

        // This list holds every message the steps above sent to Unity, including the keyboard
        // height.
        for (String message : UnityPlayer.sentMessages) {
            print("to Unity: " + message);
        }
    }
}
