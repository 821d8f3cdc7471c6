/*
 * Sends payment-module events to the shared LogUtil tracer. Each report method builds a
 * CGEventReportLog tagged with the payment module, an event type (begin, success, fail, record, or
 * one the caller picks) and a level, then hands it to LogUtil.traceEvent. The begin and success
 * methods accept any object and turn it into a JsonObject before reporting. The webpay span
 * helpers bracket a checkout, and getActiveSpanId and getActiveParentSpanId read that span's ids
 * back for the payment module. The report methods catch Exceptions themselves, so a logging
 * failure does not break the payment flow that called them.
 */
package com.caltanix.sdk.payment.log;

import android.util.Log;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGEventReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * 支付模块日志工具类
 */
public class LogUtilPayment {
    private static final String TAG = "LogUtilPayment";

    /**
     * Span name shared by beginWebPaySpan and endWebPaySpan; both must pass the same value so the
     * end call closes the span the begin call opened.
     */
    public static final String SPAN_WEBPAY = "webpay";

    /**
     * Each cashier step reports a begin event and later a success or fail event under the same
     * name, so the two can be paired.
     */
    public static final String EVENT_WEBPAY_INIT = "webpay_init";
    public static final String EVENT_WEBPAY_REQUEST_CASHIER_URL = "webpay_request_cashier_url";
    public static final String EVENT_WEBPAY_OPENURL = "webpay_openurl";
    public static final String EVENT_WEBPAY_LAUNCH_CASHIER = "webpay_launch_cashier";


    /**
     * Opens the webpay span under the payment module; launchCashier pairs it with endWebPaySpan in
     * both of its callbacks.
     */
    public static void beginWebPaySpan() {
        LogUtil.beginSpan(SPAN_WEBPAY, CGNormalReportLog.PAYMENT_MODULE);
    }

    public static void endWebPaySpan() {
        LogUtil.endSpan(SPAN_WEBPAY);
    }

    /**
     * 构造并上报 rum 类型的事件日志
     *
     * @param eventName  事件名
     * @param className
     * @param methodName
     * @param params     事件参数
     * @param desc
     * @param eventType  事件类型
     * @param logLevel   日志级别
     * @param cgError    错误信息，不为空时日志级别为 e
     */
    private static void reportLogRum(String eventName, String className, String methodName, JsonObject params, String desc, CGLog.EventType eventType, CGLog.LogLevel logLevel, CGError cgError) {
        // A non-null cgError forces level e whatever logLevel says, so a record event that carries
        // an error is reported as an error.
        try {
            CGEventReportLog.Builder builder = new CGEventReportLog.Builder(className, CGNormalReportLog.PAYMENT_MODULE, eventName)
                    .eventType(eventType)
                    .methodName(methodName)
                    .logType(CGLog.LogType.rum)
                    .logLevel(cgError != null ? CGLog.LogLevel.e : logLevel)
                    .logs(desc);
            // Params are sent as their JSON string; when params is null, no event params are set
            // at all.
            if (params != null) {
                builder.eventParams(params.toString());
            }
            if (cgError != null) {
                // errorCause carries the whole error as JSON, while errorCode carries only
                // getErrCode().
                builder.errorCause(cgError.toJsonString())
                        .errorCode(cgError.getErrCode());
            }
            LogUtil.traceEvent(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same steps as reportLogRum, but leaves the log type unset and takes the event
     * type and level from the caller. initializeWebPay and launchCashier call it with the console
     * type and a null level to note a missing callback.
     */
    public static void reportLog(String eventName, String className, String methodName, JsonObject params, String desc, CGLog.EventType eventType, CGLog.LogLevel logLevel, CGError cgError) {
        try {
            CGEventReportLog.Builder builder = new CGEventReportLog.Builder(className, CGNormalReportLog.PAYMENT_MODULE, eventName)
                    .eventType(eventType)
                    .methodName(methodName)
                    .logLevel(cgError != null ? CGLog.LogLevel.e : logLevel)
                    .logs(desc);
            if (params != null) {
                builder.eventParams(params.toString());
            }
            if (cgError != null) {
                builder.errorCause(cgError.toJsonString())
                        .errorCode(cgError.getErrCode());
            }
            LogUtil.traceEvent(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns params into a JsonObject. A JsonObject is used as is, and a JsonArray is wrapped as
     * {"data": [...]}. Any other object goes through Gson; a Gson result that is neither object
     * nor array (a String, for example, becomes a JSON primitive) leaves params null, so the event
     * carries none.
     */
    public static void reportLogRumBegin(String eventName, String className, String methodName, Object params, String desc) {
        try {
            JsonObject jsonObject = null;
            if (params instanceof JsonObject) {
                jsonObject = (JsonObject) params;
            } else if (params instanceof JsonArray) {
                jsonObject = new JsonObject();
                jsonObject.add("data", (JsonArray) params);
            } else if (params != null) {
                //先尝试能否直接转为json对象
                JsonElement jsonElement = new Gson().toJsonTree(params);
                if (jsonElement != null && jsonElement.isJsonObject()) {
                    jsonObject = jsonElement.getAsJsonObject();
                } else if (jsonElement != null && jsonElement.isJsonArray()) {
                    jsonObject = new JsonObject();
                    jsonObject.add("data", jsonElement.getAsJsonArray());
                }
            }
            // Begin events are reported at level d and with no error.
            reportLogRum(eventName, className, methodName, jsonObject, desc, CGLog.EventType.begin, CGLog.LogLevel.d, null);
        } catch (Exception e) {
            // If the conversion throws, for example when Gson cannot serialise the object, the
            // failure is reported as a record event with the stack trace instead of the begin
            // event.
            reportLogRumRecord(eventName, className, methodName, null, "reportLogRumBegin LogUtilPayment exception: " + Log.getStackTraceString(e), null);
        }
    }

    /**
     * Uses the same conversion as reportLogRumBegin. initializeWebPay passes a product List here,
     * which Gson turns into an array, so the products end up under "data".
     */
    public static void reportLogRumSuccess(String eventName, String className, String methodName, Object params, String desc) {
        try {
            JsonObject jsonObject = null;
            if (params instanceof JsonObject) {
                jsonObject = (JsonObject) params;
            } else if (params instanceof JsonArray) {
                jsonObject = new JsonObject();
                jsonObject.add("data", (JsonArray) params);
            } else if (params != null) {
                //先尝试能否直接转为json对象
                JsonElement jsonElement = new Gson().toJsonTree(params);
                if (jsonElement != null && jsonElement.isJsonObject()) {
                    jsonObject = jsonElement.getAsJsonObject();
                } else if (jsonElement != null && jsonElement.isJsonArray()) {
                    jsonObject = new JsonObject();
                    jsonObject.add("data", jsonElement.getAsJsonArray());
                }
            }
            reportLogRum(eventName, className, methodName, jsonObject, desc, CGLog.EventType.success, CGLog.LogLevel.d, null);
        } catch (Exception e) {
            reportLogRumRecord(eventName, className, methodName, null, "LogUtilPayment exception: " + Log.getStackTraceString(e), null);
        }
    }

    /**
     * Overload for CGError; it delegates to reportLogRum with level e.
     */
    public static void reportLogRumFailed(String eventName, String className, String methodName, JsonObject params, String desc, CGError cgError) {
        reportLogRum(eventName, className, methodName, params, desc, CGLog.EventType.fail, CGLog.LogLevel.e, cgError);
    }

    /**
     * Overload for CGSDKError, the error type the cashier uses. It builds the event itself because
     * the error code comes from getUniCode rather than getErrCode, and its level is always e.
     */
    public static void reportLogRumFailed(String eventName, String className, String methodName, JsonObject params, String desc, CGSDKError cgError) {
        try {
            CGEventReportLog.Builder builder = new CGEventReportLog.Builder(className, CGNormalReportLog.PAYMENT_MODULE, eventName)
                    .eventType(CGLog.EventType.fail)
                    .methodName(methodName)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .logs(desc);
            if (params != null) {
                builder.eventParams(params.toString());
            }
            if (cgError != null) {
                builder.errorCause(cgError.toJsonString())
                        .errorCode(cgError.getUniCode());
            }
            LogUtil.traceEvent(builder.build());
        } catch (Exception e) {
            // A failure while building or tracing is re-reported as a record event that carries
            // the stack trace.
            reportLogRumRecord(eventName, className, methodName, null, "LogUtilPayment exception: " + Log.getStackTraceString(e), null);
        }
    }

    public static void reportLogRumRecord(String eventName, String className, String methodName, JsonObject params, String desc, CGError cgError) {
        // Record events are level d unless cgError is non-null, in which case reportLogRum raises
        // them to e.
        reportLogRum(eventName, className, methodName, params, desc, CGLog.EventType.record, CGLog.LogLevel.d, cgError);
    }

    /**
     * 获取活跃 spanId
     */
    public static String getActiveSpanId() {
        // CGWebPayCashier copies this id, and the parent id below, onto the create-order request.
        return LogUtil.getActiveSpanId(CGNormalReportLog.PAYMENT_MODULE);
    }

    /**
     * 获取活跃 parentSpanId
     */
    public static String getActiveParentSpanId() {
        return LogUtil.getActiveParentSpanId(CGNormalReportLog.PAYMENT_MODULE);
    }
}
