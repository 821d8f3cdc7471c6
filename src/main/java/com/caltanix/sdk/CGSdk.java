/*
 * Bootstraps the SDK from the game activity's onCreate: it reads the bundled JSON config into
 * ContextConstantUtils, gives each section to its part, and keeps the modules that initialised in
 * a static list. Later calls from the game (user login, activity results, permission results) and
 * the application's lifecycle callbacks fan out over that list. The Facebook helper is kept out of
 * the list and is called directly after the modules. onCreate must run first, since it sets both
 * the config that every part reads and the current activity that the lifecycle callbacks compare
 * against.
 */
package com.caltanix.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.domain.CGUrlConfigHolder;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.social.facebook.CGFacebookHelper;
import com.caltanix.sdk.utils.HttpUtils;
import com.caltanix.sdk.utils.LogUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The SDK's entry from the game's activity: it reads the SDK config asset, initialises each module
 * from its section and hands the activity's lifecycle, results and the game's user login to them.
 */
public class CGSdk {
    private static final String LOG_TAG = "CGSdk";
    private static final String CONFIG_ASSET = "cgsdk_config.json";
    /**
     * Holds only the modules whose section existed and whose initialize did not throw; the list is
     * rebuilt on each onCreate.
     */
    private static final List<BaseModule> modules = new ArrayList<>();
    private static final LifecycleCallbacks lifecycleCallbacks = new LifecycleCallbacks();

    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        ContextConstantUtils.currentActivity = activity;
        try (InputStream in = activity.getAssets().open(CONFIG_ASSET)) {
            // If the asset is missing or is not JSON, the config keeps its earlier value, which
            // starts as an empty object, so every section read below is null.
            ContextConstantUtils.config = new JSONObject(HttpUtils.read(in));
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, e, LOG_TAG, "SDK config unreadable: " + CONFIG_ASSET);
        }
        JSONObject config = ContextConstantUtils.config;
        // Put in the shared key-value store so that other parts can read this section without
        // going through the config.
        if (config.has("core_fpcs_config")) {
            ContextConstantUtils.putNormalKV("core_fpcs_config", config.optJSONObject("core_fpcs_config"));
        }
        // These three accept a null section without throwing; payment then keeps its previous
        // config, and the other two leave their values null.
        CGBi.getInstance().initialize(config.optJSONObject("bi"));
        CGUrlConfigHolder.initialize(config.optJSONObject("urls"));
        CGPayment.getInstance().initialize(config.optJSONObject("payment"));
        modules.clear();
        // Caffeine is the only module added to the list; a missing "caffeine" section skips it.
        initializeModule(CGCaffeine.getInstance(), config.optJSONObject("caffeine"));
        // Facebook is initialised only when its section exists; a failure is logged and the rest
        // of the SDK carries on.
        if (config.has("facebook")) {
            try {
                CGFacebookHelper.getInstance().initialize(config.optJSONObject("facebook"));
            } catch (Exception e) {
                LogUtil.terminal(LogUtil.LogType.e, e, LOG_TAG, "Facebook initialize failed");
            }
        }
        // Registered once with the application; the callbacks act for the game's activity only.
        activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    private static void initializeModule(BaseModule module, JSONObject section) {
        if (section == null) {
            return;
        }
        try {
            module.initialize(section);
            modules.add(module);
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, e, LOG_TAG, "module initialize failed: " + module);
        }
    }

    /**
     * The game reports its logged-in user here; the modules that need a user act on it.
     */
    public static void onUserLogin(String userId) {
        // Stored before the fan-out so that modules reading ContextConstantUtils.getUserId see the
        // new user.
        ContextConstantUtils.userId = userId;
        for (BaseModule module : modules) {
            module.onUserLogin(userId);
        }
        CGFacebookHelper.getInstance().onUserLogin(userId);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (BaseModule module : modules) {
            module.onActivityResult(requestCode, resultCode, data);
        }
        CGFacebookHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        CGCaffeine.OnReceivePushNotificationListener listener = CGCaffeine.getNotificationListener();
        // Walks only as far as the shorter array. For example, permissions [CAMERA,
        // POST_NOTIFICATIONS] with results [GRANTED, DENIED] gives the listener one call, with
        // false.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (listener != null && Manifest.permission.POST_NOTIFICATIONS.equals(permissions[i])) {
                listener.onNotificationAuthorizationStatus(grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
        }
    }

    private static class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            // Other activities of the app pass through these callbacks as well and are ignored.
            if (activity == ContextConstantUtils.currentActivity) {
                for (BaseModule module : modules) {
                    module.onStart();
                }
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (ContextConstantUtils.currentActivity == activity) {
                for (BaseModule module : modules) {
                    module.onDestroy();
                }
                // Cleared so that later lifecycle events match nothing until the next onCreate;
                // the module list itself is kept.
                ContextConstantUtils.currentActivity = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (activity == ContextConstantUtils.currentActivity) {
                CGFacebookHelper.getInstance().onResume();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
