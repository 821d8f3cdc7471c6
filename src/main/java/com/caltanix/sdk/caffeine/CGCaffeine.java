/*
 * Push-notification module singleton. initialize works out the push registration URL, loads each
 * helper adapter named in the config by reflection, and only then marks the module initialized.
 * onStart and onUserLogin are then passed to every loaded helper. The URL comes from
 * "caffeine_server_url", or else from the first "mobile_domain_list" entry plus "register". A
 * later successful domain connectivity check can replace it. A static listener receives a push
 * notification saved in local storage, which is replayed once on registration, and notification
 * permission results from onActivityResult. onDestroy clears the listener.
 */
package com.caltanix.sdk.caffeine;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.domain.CGDomainConnectivityCheckCallback;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.domain.CGDomainConnectivityInfo;
import com.caltanix.sdk.domain.CGUrlConfigHolder;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGCaffeine extends BaseModule {
    private static final String LOG_TAG = "CGCaffeine";

    private static final String SUB_MODULE_VERSION = String.format(Locale.getDefault(), "%s.%s",
            "8.3.4.0", 0);

    /**
     * Static, so it is shared by every caller. It stays null until
     * registerPushNotificationListener runs and goes back to null in onDestroy, so
     * getNotificationListener may return null.
     */
    private static OnReceivePushNotificationListener notificationListener = null;

    public static OnReceivePushNotificationListener getNotificationListener() {
        return notificationListener;
    }

    /**
     * Within this class, only onReceivePushNotification and onNotificationAuthorizationStatus are
     * called, and only in registerPushNotificationListener and onActivityResult.
     */
    public interface OnReceivePushNotificationListener extends Proguard {
        void onReceivePushNotification(String pushToken, boolean isOpened, String pushNotificationInfo);
        void onNotificationAuthorizationStatus(boolean isAuthorizationGranted);
        void onPushRegisterReady(boolean success, String pushToken);
        void onPushNotificationClickBack(String pushNotificationInfo);
    }

    private static final CGCaffeine instance = new CGCaffeine();

    public static CGCaffeine getInstance() {
        return instance;
    }

    private CGCaffeine() {

    }

    private static final String URL_PATH = "register";
    private static CGLogUtil mLogUtil = new CGLogUtil("caffeine", LOG_TAG);
    /**
     * Keyed by the lower-cased adapter name. Being a HashMap, its iteration order in onStart and
     * onUserLogin does not follow the order of the "adapters" list.
     */
    private Map<String, BaseCaffeineHelper> caffeineHelpers = new HashMap<>();
    /**
     * Null until initialize sets it. The connectivity callback can overwrite it later, so readers
     * of getRegisterUrl may see either value.
     */
    private String registerUrl;

    @Override
    public void initialize(JSONObject config) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                .logs(String.format(Locale.getDefault(), "Module:%s,Version:%s",LOG_TAG,SUB_MODULE_VERSION)
        ).build());
        try {
            // An explicit server URL wins over the domain list at setup, but a later successful
            // connectivity check still replaces it.
            if (config.has("caffeine_server_url")) {
                registerUrl = config.getString("caffeine_server_url");
            }

            if (config.has("mobile_domain_list")) {
                JSONArray array = config.getJSONArray("mobile_domain_list");
                List<String> list = new ArrayList<>();
                for(int i = 0; i< array.length(); i++){
                    list.add(array.getString(i));
                }
                if (list.size()>0){
                    // The first domain is used only when no explicit URL was given. It is passed
                    // through StringUtils.supplementingSlash, and "register" is appended to the
                    // result.
                    if (TextUtils.isEmpty(registerUrl))  {
                        registerUrl = StringUtils.supplementingSlash(list.get(0));
                        registerUrl += URL_PATH;
                    }

                    CGDomainConnectivityInfo info = new CGDomainConnectivityInfo(list,
                            CGNormalReportLog.CAFFEINE_MODULE, new CGDomainConnectivityCheckCallback() {
                        @Override
                        public void domainConnectivityCheckCallback(CGError error, String url, String subModule) {
                            // On error the current registerUrl is left unchanged and only a log
                            // line is written.
                            if (error != null){
                                String errorJson = error.toJsonString();
                                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "Caffeine DomainConnectivityCheck error:"+errorJson);
                            } else if (!TextUtils.isEmpty(url)){
                                registerUrl = StringUtils.supplementingSlash(url);
                                registerUrl += URL_PATH;
                            }
                        }
                    });
                    CGDomainConnectivityChecker.getInstance().registerDomainConnectivityInfo(info);
                }
            }

            // getJSONArray throws when "adapters" is missing. The catch below then leaves
            // moduleInitialized false, while any helpers already added stay in the map.
            JSONArray helpers = config.getJSONArray("adapters");

            for (int index = 0; index < helpers.length(); ++index) {
                // The lower-cased name is used both to find the helper's own config block and as
                // the map key, so that config key must also be lower case.
                String helperName = helpers.getString(index).toLowerCase(Locale.getDefault());

                JSONObject helperConfig = new JSONObject();
                // A helper with no config block is initialized with an empty JSONObject.
                if (config.has(helperName)) {
                    helperConfig = config.getJSONObject(helperName);
                }

                BaseCaffeineHelper helper = getHelper(helperName);
                helper.initialize(helperConfig);
                caffeineHelpers.put(helperName, helper);
            }

            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                    .logs("Enabled helpers: " + caffeineHelpers.keySet()
            ).build());
            // Reached only when every step above succeeded. isHelperEnabled depends on this flag.
            moduleInitialized = true;
        } catch (Exception e) {
            e.printStackTrace();
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                    .logs("Caffeine module initialize failed"
                    ).build());
        }
    }

    /**
     * A current activity must be available, because the storage key "<package name>_push" is built
     * from it. A saved notification is delivered with token "google" and isOpened false. It is
     * then wiped, so it is replayed only once. The listener is stored only after that replay.
     */
    public static void registerPushNotificationListener(
            OnReceivePushNotificationListener listener) {

        Activity activity = ContextConstantUtils.getCurrentActivity();

        String keyName = activity.getPackageName() + "_push";

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d)
                .logs("read notification: " + keyName)
                .build());
        String saved = LocalStorageUtils.retrieve(activity, keyName, null);
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d)
                .logs("read saved_push: " + saved)
                .build());

        if (saved != null) {
            listener.onReceivePushNotification(
                    "google",
                    false,
                    saved);

            LocalStorageUtils.wipe(activity, keyName);
        }

        notificationListener = listener;
    }

    @Override
    public boolean isHelperEnabled(String helperName) {
        // Both conditions must hold, and the name must match the lower-cased key used in
        // initialize.
        return isModuleInitialized() && caffeineHelpers
                .containsKey(helperName);
    }

    private BaseCaffeineHelper getHelper(String name) throws ClassNotFoundException,
            NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        name = name.toLowerCase(Locale.getDefault());
        // For "abc" this yields "com.caltanix.sdk.caffeine.abc.CGAbcHelper". An empty name
        // throws at charAt(0).
        String clsName = String.format(Locale.getDefault(),
                "com.caltanix.sdk.caffeine.%s.CG%c%sHelper", name, Character.toUpperCase(name
                        .charAt(0)), name.substring(1));
        // Calls the class's static getInstance with no arguments. A missing class or method, or a
        // result that is not a BaseCaffeineHelper, throws into initialize's catch.
        return (BaseCaffeineHelper) ReflectionUtils.invokeStaticMethod(
                clsName,
                "getInstance",
                null
        );
    }

    @Override
    public boolean isUserLoginRequired() {
        return false;
    }


    @Override
    public void onStart() {
        // Every helper loaded in initialize receives the call, in HashMap order.
        for (String key : caffeineHelpers.keySet()) {
            caffeineHelpers.get(key).onStart();
        }
    }

    @Override
    public void onUserLogin(String userID) {
        for (String key : caffeineHelpers.keySet()) {
            caffeineHelpers.get(key).onUserLogin(userID);
        }
    }

    public String getRegisterUrl() {
        return registerUrl;
    }

    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only for request code 11334 and only when a listener is registered, the current
        // notification setting is read again and reported.
        if (requestCode == 11334 &&
                notificationListener != null) {
            boolean ret = DeviceUtils.isNotificationEnabled(ContextConstantUtils.getCurrentActivity());
            notificationListener.onNotificationAuthorizationStatus(ret);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Because the listener is static, this clears it for every later caller, not just this
        // instance.
        notificationListener = null;
    }

    /**
     * 获取消息回传地址
     */
    public String getPushEventReportUrl() {
        // A non-empty BI endpoint is preferred. Otherwise the URL from CGUrlConfigHolder is
        // returned.
        String pushEventUrl = CGBi.getInstance().getEndpoint();
        String defaultUrl = CGUrlConfigHolder.getPushEventReportUrl();
        return TextUtils.isEmpty(pushEventUrl) ? defaultUrl : pushEventUrl;
    }

    /**
     * clear all previously presented notifications
     * @param context current activity
     */
    public static void clearAllReceivedNotifications(Context context) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d)
                .logs("clearAllReceivedNotifications called")
                .build());
        // The log line is written even when context is null, and then nothing else happens.
        if (context == null) {
            return;
        }
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancelAll();
            }
        } catch(Exception e) {
            // Failures are logged as a RUM error and never thrown to the caller.
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.SOCIAL_MODULE).subModule(CGNormalReportLog.CAFFEINE_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                    .eTag("clear_notifications_exception")
                    .logs("clearAllReceivedNotifications failed: "+Log.getStackTraceString(e))
                    .build());
        }
    }
}
