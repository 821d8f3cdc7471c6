/*
 * Robolectric tests for the push module. They cover adapter setup and the choice of register URL
 * from config, push-token registration on user login, and push delivery to listeners. They also
 * cover notification authorization reports, the push event URL and clearing notifications. Every
 * test drives the one CGCaffeine instance, so some reset its fields first, and asynchronous steps
 * are checked through TestSupport.await.
 */
package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.caffeine.google.CGGoogleHelper;
import com.google.firebase.messaging.RemoteMessage;
import com.renvotix.LaunchActivity.RIALaunchActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class CGSdkTest {

    /**
     * Held for the whole class; tests that need a fresh state reset fields on it, such as
     * registerUrl and moduleInitialized below.
     */
    private static final CGCaffeine caffeine = CGCaffeine.getInstance();

    /**
     * Records each callback as one string in arrival order, so a test can check the whole sequence
     * with a single list equality. The copy-on-write list can be read while callbacks may still be
     * arriving.
     */
    static class RecordingListener implements CGCaffeine.OnReceivePushNotificationListener {
        final List<String> calls = new CopyOnWriteArrayList<>();

        public void onReceivePushNotification(String pushToken, boolean isOpened, String info) {
            calls.add("push " + pushToken + " " + isOpened + " " + info);
        }

        public void onNotificationAuthorizationStatus(boolean granted) {
            calls.add("authorized " + granted);
        }

        public void onPushRegisterReady(boolean success, String pushToken) {
            calls.add("registered " + success + " " + pushToken);
        }

        public void onPushNotificationClickBack(String info) {
            calls.add("clicked " + info);
        }
    }

    /**
     * Wraps a single key and value as message data and hands it to a newly created messaging
     * service. The listener then receives that data as a JSON string.
     */
    private static void deliverPush(String key, String value) {
        Bundle data = new Bundle();
        data.putString(key, value);
        Robolectric.buildService(CGGoogleHelper.MessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void launchEnablesTheGoogleAdapterAndTheDomainCheckChoosesTheRegisterUrl() throws Exception {
        TestSupport.launch();
        assertTrue(caffeine.isHelperEnabled("google"));
        // The register URL is set only after an asynchronous domain check, so it is polled instead
        // of read at once.
        TestSupport.await(() -> "http://localhost:18765/register".equals(caffeine.getRegisterUrl()));
    }

    @Test
    public void registerUrlComesFromConfigOrTheFirstDomainAndAFailedDomainCheckKeepsIt() throws Exception {
        // When the config has caffeine_server_url, the register URL is taken as given, trailing
        // slash included, with no wait.
        caffeine.initialize(new JSONObject("{\"caffeine_server_url\":\"http://localhost:18765/push/\",\"adapters\":[]}"));
        assertEquals("http://localhost:18765/push/", caffeine.getRegisterUrl());

        Field registerUrl = CGCaffeine.class.getDeclaredField("registerUrl");
        registerUrl.setAccessible(true);
        // Cleared so that the next initialize chooses a URL again instead of keeping the one just
        // set.
        registerUrl.set(caffeine, null);
        caffeine.initialize(new JSONObject("{\"mobile_domain_list\":[\"http://localhost:9\"],\"adapters\":[]}"));
        // With no server URL, the first listed domain plus /register is used at once. The later
        // failed connectivity check, seen in the log, leaves it unchanged.
        assertEquals("http://localhost:9/register", caffeine.getRegisterUrl());
        TestSupport.await(() -> ShadowLog.getLogsForTag("CGCaffeine").stream().anyMatch(log -> log.msg.contains("DomainConnectivityCheck error")));
        assertEquals("http://localhost:9/register", caffeine.getRegisterUrl());
    }

    @Test
    public void moduleStaysUninitialisedWithoutAdaptersOrWithAnUnknownAdapter() throws Exception {
        // Reset because an earlier test on the shared instance may have initialised the module.
        caffeine.moduleInitialized = false;
        caffeine.initialize(new JSONObject("{}"));
        assertFalse(caffeine.isModuleInitialized());

        // One unknown adapter name leaves the module uninitialised and the google helper off, even
        // though "Google" is listed.
        caffeine.initialize(new JSONObject("{\"adapters\":[\"Google\",\"nosuch\"]}"));
        assertFalse(caffeine.isModuleInitialized());
        assertFalse(caffeine.isHelperEnabled("google"));
    }

    @Test
    public void userLoginRegistersThePushTokenAndPushesReachTheListener() throws Exception {
        TestSupport.launch();
        RecordingListener listener = new RecordingListener();
        CGCaffeine.registerPushNotificationListener(listener);
        TestSupport.await(() -> "http://localhost:18765/register".equals(caffeine.getRegisterUrl()));

        // Login triggers a token registration. The newest registration must carry this user id,
        // and the listener must get exactly one success report with the same token.
        CGSdk.onUserLogin("u1");
        TestSupport.await(() -> !listener.calls.isEmpty());
        JSONObject registration = StandInServer.registrations.get(StandInServer.registrations.size() - 1);
        assertEquals("u1", registration.getString("user_id"));
        assertEquals(List.of("registered true " + registration.getString("token")), listener.calls);

        deliverPush("title", "hello");
        // The push comes second, with token "google", not opened, and the message data as JSON.
        assertEquals("push google false {\"title\":\"hello\"}", listener.calls.get(1));
    }

    @Test
    public void pushWithoutAListenerIsDeliveredOnceToTheNextListener() throws Exception {
        ActivityController<RIALaunchActivity> first = TestSupport.launch();
        RecordingListener destroyed = new RecordingListener();
        CGCaffeine.registerPushNotificationListener(destroyed);
        // After the activity is destroyed, a push arriving now must not reach the old listener.
        first.pause().stop().destroy();

        deliverPush("gift", "gems");
        assertTrue(destroyed.calls.isEmpty());

        TestSupport.launch();
        RecordingListener next = new RecordingListener();
        CGCaffeine.registerPushNotificationListener(next);
        RecordingListener later = new RecordingListener();
        CGCaffeine.registerPushNotificationListener(later);
        // The held push goes once to the first listener registered after relaunch; a second
        // listener does not get it again.
        assertEquals(List.of("push google false {\"gift\":\"gems\"}"), next.calls);
        assertTrue(later.calls.isEmpty());
    }

    @Test
    public void notificationAuthorizationReachesTheListener() throws Exception {
        Activity activity = TestSupport.launch().get();
        RecordingListener listener = new RecordingListener();
        CGCaffeine.registerPushNotificationListener(listener);
        // Notifications are forced off before any result arrives.
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);

        Intent settings = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
        activity.startActivityForResult(settings, 11334);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        activity.startActivityForResult(settings, 11335);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        String[] permission = {Manifest.permission.POST_NOTIFICATIONS};
        activity.onRequestPermissionsResult(7, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(7, permission, new int[]{PackageManager.PERMISSION_DENIED});

        // Four results, from two settings request codes and two permission answers, must produce
        // exactly these three reports, in this order.
        assertEquals(List.of("authorized false", "authorized true", "authorized false"), listener.calls);
    }

    @Test
    public void pushEventUrlFallsBackToTheDefaultAndNotificationsAreCleared() throws Exception {
        Activity activity = TestSupport.launch().get();
        // Before CGBi is initialised, the push event URL falls back to the BI endpoint; afterwards
        // it is the push_event endpoint.
        assertEquals("http://localhost:18765/bi", caffeine.getPushEventReportUrl());
        CGBi.getInstance().initialize(new JSONObject());
        assertEquals("http://localhost:18765/push_event", caffeine.getPushEventReportUrl());

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        manager.notify(1, new Notification.Builder(activity, "push").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        // A null activity clears nothing, so the posted notification remains.
        CGCaffeine.clearAllReceivedNotifications(null);
        assertEquals(1, shadowOf(manager).size());
        CGCaffeine.clearAllReceivedNotifications(activity);
        assertEquals(0, shadowOf(manager).size());
    }
}
