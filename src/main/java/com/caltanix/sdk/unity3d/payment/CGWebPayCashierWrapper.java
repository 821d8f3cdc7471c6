/*
 * Connects Unity to the web-pay cashier for two operations. initializeWebPay and launchCashier
 * parse their JSON argument through CGWebPayCashier or WebPayBuyParams, start the operation, and
 * pass anonymous callbacks that report the outcome to Unity as JSON messages naming a Unity
 * function. setDelegate stores the Unity callback in a static field of this class alone, apart
 * from the Google Play wrapper's field. Each callback reads that field when it fires, so results
 * go to the callback stored last, or to null if none has been set.
 */
package com.caltanix.sdk.unity3d.payment;

import webpayparams.WebPayBuyParams;
import webpayproduct.WebPayProduct;

import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.payment.log.LogUtilPayment;
import com.caltanix.sdk.payment.webpaycashier.CGWebPayCashier;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.unity3d.CGWrapperUtils;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * @brief CGWebPayCashier的Wrapper类，用于连接Unity与JAVA
 */
public class CGWebPayCashierWrapper implements Proguard{

    private static String LOG_TAG = "CGWebPayCashierWrapper";

    /**
     * Stays null until setDelegate is called and is read at send time by every result callback.
     */
    private static CGSDKUnityCallBack callBack;

    public static void initializeWebPay(String productIdsJson) {
        // Turning productIdsJson into a list is left to CGWebPayCashier.parseProductIds.
        List<String> productIds = CGWebPayCashier.getInstance().parseProductIds(productIdsJson);
        // Success and failure each send exactly one message per call, through a callback object
        // created for this request.
        CGWebPayCashier.getInstance().initializeWebPay(productIds, new CGWebPayCashier.InitializeWebPayCallback() {
            @Override
            public void onInitializeWebPayError(CGSDKError cgsdkError) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnInitializeWebPayError");
                // When the error is null, the ERROR key is left out, and Unity receives only the
                // function name.
                if (null != cgsdkError) {
                    jsonObject.addProperty(CGWrapperUtils.ERROR, cgsdkError.toJsonString());
                }

                CGWrapperUtils.UnitSendMessage(callBack, jsonObject.toString());
            }

            @Override
            public void onInitializeWebPaySuccess(List<WebPayProduct> productInfoList) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnInitializeWebPaySuccess");
                // The product objects are turned into a JSON array by WebPayProduct.toJsonArray
                // and sent as a string under MESSAGE.
                jsonObject.addProperty(CGWrapperUtils.MESSAGE, WebPayProduct.toJsonArray(productInfoList).toString());
                CGWrapperUtils.UnitSendMessage(callBack, jsonObject.toString());
            }
        });
    }

    /**
     * 启动收银台
     *
     * @param json 启动参数的Json格式字符串
     */
    public static void launchCashier(String json) {
        // Parsing the launch JSON is left to WebPayBuyParams.fromJson.
        WebPayBuyParams params = WebPayBuyParams.fromJson(json);
        // Launch results reach Unity as OnCashierLaunched, carrying the product id and through
        // cargo, or as OnCashierLaunchFailed.
        CGWebPayCashier.getInstance().launchCashier(params, new CGWebPayCashier.CashierLaunchCallback() {

            @Override
            public void onCashierLaunchFailed(CGSDKError cgsdkError) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCashierLaunchFailed");
                // As with initialization, a null error leaves only the function name in the
                // message.
                if (null != cgsdkError) {
                    jsonObject.addProperty(CGWrapperUtils.ERROR, cgsdkError.toJsonString());
                }

                CGWrapperUtils.UnitSendMessage(callBack, jsonObject.toString());
            }

            @Override
            public void onCashierLaunched(String productId, String throughCargo) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCashierLaunched");
                jsonObject.addProperty(CGWrapperUtils.PRODUCT_ID, productId);
                jsonObject.addProperty(CGWrapperUtils.THROUGH_CARGO, throughCargo);
                CGWrapperUtils.UnitSendMessage(callBack, jsonObject.toString());
            }
        });
    }

    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        // Only whether the callback is null is reported, and only console logging is requested.
        LogUtilPayment.reportLog("setDelegate", LOG_TAG, "setDelegate", null, String.format("unity setDelegate unityCallBack:%s", null==unityCallBack ? "null" : "non-null"), CGLog.EventType.console, CGLog.LogLevel.d, null);
        callBack = unityCallBack;
    }
}
