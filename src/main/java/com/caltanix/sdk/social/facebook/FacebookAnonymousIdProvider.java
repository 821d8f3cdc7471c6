/*
 * Looks up the Facebook anonymous app device ID by reflection and remembers the outcome. Both
 * getAnonymousId and requestAnonymousId go through loadAnonymousId, which uses double-checked
 * locking: an unlocked read of sResult, then a second read and the lookup under sLock.
 * getAnonymousId turns every failure into an empty string, while requestAnonymousId reports each
 * outcome to a callback.
 */
package com.caltanix.sdk.social.facebook;

import android.content.Context;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.error.CGFacebookErrorCode;
import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGEventReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.lang.reflect.Method;

/**
 * Reflectively fetches the Facebook anonymous app device GUID
 * ({@code AppEventsLogger.getAnonymousAppDeviceGUID(Context)}) and caches the result.
 */
public class FacebookAnonymousIdProvider implements Proguard {

    private static final String TAG = "FacebookAnonymousIdProvider";

    private static final Object sLock = new Object();
    
    /**
     * Volatile so the unlocked read in loadAnonymousId sees a fully built result; once set it is
     * never cleared.
     */
    private static volatile AnonIdResult sResult;

    /**
     * A SUCCESS whose SDK value was null also yields "", so callers cannot tell it apart from a
     * failure.
     */
    public static String getAnonymousId() {
        AnonIdResult result = loadAnonymousId();
        if (result.status == AnonIdResult.Status.SUCCESS) {
            return result.anonymousId;
        }
        return "";
    }

    /**
     * Static method, so it is invoked with a null receiver; a missing class or method, or a
     * non-String return, throws and becomes REFLECT_FAILED in the caller.
     */
    private static String getViaReflection(Context context) throws Exception {
        Class<?> sdkClass = Class.forName("com.facebook.appevents.AppEventsLogger");
        Method getAnonId = sdkClass.getDeclaredMethod("getAnonymousAppDeviceGUID", Context.class);
        return (String) getAnonId.invoke(null, context);
    }

    private static AnonIdResult loadAnonymousId() {
        // Fast path: after the first stored result, no lock is taken.
        AnonIdResult cached = sResult;
        if (cached != null) {
            return cached;
        }

        Context context = ContextConstantUtils.getActiveContext();
        if (context == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.SOCIAL_MODULE)
                    .subModule(CGNormalReportLog.FACEBOOK_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("loadAnonymousId with context is null")
                    .build());
            // This result is not stored in sResult, so a later call made while a context is active
            // still attempts the lookup.
            return AnonIdResult.noContext;
        }

        synchronized (sLock) {
            // Re-checked under the lock because another thread may have stored a result while this
            // one waited.
            AnonIdResult again = sResult;
            if (again != null) {
                return again;
            }

            AnonIdResult result;
            try {
                String anonId = getViaReflection(context);
                // A null from the SDK still counts as SUCCESS, with the ID normalized to "".
                result = new AnonIdResult(AnonIdResult.Status.SUCCESS, anonId != null ? anonId : "");
            } catch (Exception e) {
                result = new AnonIdResult(AnonIdResult.Status.REFLECT_FAILED, "");
                LogUtil.traceEvent(new CGEventReportLog.Builder(TAG, CGNormalReportLog.SOCIAL_MODULE, "fb_anonymous_id_reflection_fail")
                        .subModule(CGNormalReportLog.FACEBOOK_MODULE)
                        .methodName("loadAnonymousId")
                        .eventType(CGLog.EventType.record)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .errorCode(CGFacebookErrorCode.REFLECT_GET_ANON_ID_FAILED.getCode())
                        .logs("Reflection getAnonymousAppDeviceGUID failed: " + e.getMessage())
                        .build());
            }
            // Stored for both success and reflection failure, so a failed reflection is never
            // retried during the process lifetime.
            sResult = result;
            return result;
        }
    }

    public static void requestAnonymousId(RequestAnonymousIdCallback callback) {
        // With a null callback nothing is loaded; the call is only logged.
        if (callback == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.SOCIAL_MODULE)
                    .subModule(CGNormalReportLog.FACEBOOK_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("requestAnonymousId with callback is null")
                    .build());
            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.SOCIAL_MODULE)
                .subModule(CGNormalReportLog.FACEBOOK_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("requestAnonymousId called")
                .build());

        AnonIdResult result = loadAnonymousId();
        // Each of the three statuses maps to exactly one callback method.
        switch (result.status) {
            case SUCCESS:
                callback.onRequestAnonymousIdCompleted(result.anonymousId);
                break;
            case NO_CONTEXT:
                callback.onRequestAnonymousIdFailed(
                        CGSDKError.createError(CGFacebookErrorCode.NO_ACTIVE_CONTEXT));
                break;
            case REFLECT_FAILED:
                callback.onRequestAnonymousIdFailed(
                        CGSDKError.createError(CGFacebookErrorCode.REFLECT_GET_ANON_ID_FAILED));
                break;
        }
    }

    /**
     * Immutable pairing of outcome and ID; anonymousId is "" except after a SUCCESS whose SDK
     * value was non-null.
     */
    private static final class AnonIdResult {
        enum Status { SUCCESS, REFLECT_FAILED, NO_CONTEXT }
        final Status status;
        final String anonymousId;

        /**
         * Shared instance for the missing-context case; it is never cached.
         */
        static final AnonIdResult noContext = new AnonIdResult(Status.NO_CONTEXT, "");

        AnonIdResult(Status status, String anonymousId) {
            this.status = status;
            this.anonymousId = anonymousId;
        }
    }

    /**
     * For a non-null callback, requestAnonymousId calls exactly one of these two methods,
     * synchronously on the caller's thread.
     */
    public interface RequestAnonymousIdCallback {
        void onRequestAnonymousIdCompleted(String anonymousId);
        void onRequestAnonymousIdFailed(CGSDKError error);
    }
}
