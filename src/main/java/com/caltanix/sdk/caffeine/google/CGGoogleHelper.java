/*
 * Registers the device's Firebase messaging token with the push server each time the game reports
 * a logged-in user, and routes incoming pushes to CGCaffeine's listener. The token fetch and the
 * register request both run asynchronously. The listener learns the outcome through
 * onPushRegisterReady, with the token, whether the server accepted it or not. Firebase creates the
 * service class on its own, and the service shares only the static listener lookup with the
 * helper.
 */
package com.caltanix.sdk.caffeine.google;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.caffeine.BaseCaffeineHelper;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.utils.HttpUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "google" push adapter: registers the Firebase messaging token for the game's logged-in user
 * at CGCaffeine's register URL, and hands arriving pushes to the push listener, or keeps them for
 * the next listener when there is none yet.
 */
public class CGGoogleHelper extends BaseCaffeineHelper {
    private static final String LOG_TAG = "CGGoogleHelper";
    private static final String PLATFORM = "google";
    private static final CGGoogleHelper instance = new CGGoogleHelper();

    public static CGGoogleHelper getInstance() {
        return instance;
    }

    private CGGoogleHelper() {
    }

    @Override
    public void initialize(JSONObject config) {
        // Nothing is configured here; the section is only logged.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "initialize: " + config);
    }

    @Override
    public void onUserLogin(final String userId) {
        // A token is fetched and registered on every login, so a repeated login posts again.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                register(userId, task.getResult());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, task.getException(), LOG_TAG, "push token unavailable");
            }
        });
    }

    private void register(String userId, final String token) {
        String body;
        try {
            // The body carries the user, the token, the fixed "google" platform and the config's
            // game id. If building it throws, nothing is sent and the listener is not told.
            body = new JSONObject().put("user_id", userId).put("token", token).put("platform", PLATFORM)
                    .put("game_id", ContextConstantUtils.getGameId()).toString();
        } catch (Exception e) {
            return;
        }
        HttpUtils.requestAsync(CGCaffeine.getInstance().getRegisterUrl(), body, new HttpUtils.Callback() {
            @Override
            public void onResponse(String response) {
                boolean registered;
                try {
                    // Counts as registered only when the reply parses and its "code" is 0. A
                    // missing code defaults to -1, and an unparseable reply counts as a failure.
                    registered = new JSONObject(response).optInt("code", -1) == 0;
                } catch (JSONException e) {
                    registered = false;
                }
                notifyRegisterReady(registered, token);
            }

            @Override
            public void onFailure(Exception e) {
                LogUtil.terminal(LogUtil.LogType.e, e, LOG_TAG, "push register failed");
                // A transport failure still reaches the listener, with false and the token.
                notifyRegisterReady(false, token);
            }
        });
    }

    private static void notifyRegisterReady(boolean success, String token) {
        // The listener is looked up when the answer arrives, so one set during the request still
        // hears the outcome; with none set, the result is dropped.
        CGCaffeine.OnReceivePushNotificationListener listener = CGCaffeine.getNotificationListener();
        if (listener != null) {
            listener.onPushRegisterReady(success, token);
        }
    }

    /**
     * Receives the pushes that Firebase messaging delivers to the app.
     */
    public static class MessagingService extends FirebaseMessagingService {
        @Override
        public void onMessageReceived(RemoteMessage message) {
            String info = new JSONObject(message.getData()).toString();
            CGCaffeine.OnReceivePushNotificationListener listener = CGCaffeine.getNotificationListener();
            if (listener != null) {
                listener.onReceivePushNotification(PLATFORM, false, info);
            } else {
                // With no listener set, the push data is written to local storage under the
                // package name followed by "_push".
                LocalStorageUtils.save(this, getPackageName() + "_push", info);
            }
        }
    }
}
