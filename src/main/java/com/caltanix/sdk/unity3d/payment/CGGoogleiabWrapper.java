/*
 * Connects Unity calls to the Google Play in-app billing helper and turns billing results back
 * into JSON messages for Unity. Each static entry method forwards to the CGGoogleiabHelper
 * singleton, and some first parse a JSON array string into a list of product ids. setDelegate
 * stores the Unity callback in a static field that every listener shares. It also registers the
 * shared GoogleiabDelegate, the subscription error listener, the non-pre-order listener and the
 * unfetched-product listener on CGPayment. Each listener builds a Gson JsonObject that names a
 * Unity function and sends it with whatever callback was stored last, which is null until
 * setDelegate runs.
 */
package com.caltanix.sdk.unity3d.payment;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.payment.googleiab.CGGoogleiabHelper;
import com.caltanix.sdk.payment.googleiab.GooglePlayIAPData;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.unity3d.CGWrapperUtils;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * @brief CGgoogleiab的Wrapper类，用于连接Unity与JAVA
 */
public class CGGoogleiabWrapper implements Proguard {

    private static String LOG_TAG = "CGGoogleiabWrapper";
    /**
     * Every listener and delegate method reads this field when it fires, not when it was
     * registered, so a later setDelegate call redirects all messages, including those for
     * operations already in progress.
     */
    private static CGSDKUnityCallBack callBack;
    /**
     * One instance is created when the class loads and is never replaced; both setDelegate and
     * startHelper(String) register this same object with CGPayment.
     */
    private static GoogleiabDelegate delegate = new GoogleiabDelegate();

    /**
     * 购买商品
     * @param productId 商品id
     * @param throughCargo 透传字段
     */
    public static void buy(String productId, String throughCargo) {
        // Nothing is returned here; the outcome reaches Unity through the delegate, as
        // OnPaymentPurchaseSuccess, OnPaymentPurchaseSuccessWithOrderId or OnPaymentPurchaseError.
        CGGoogleiabHelper.getInstance().buy(productId, throughCargo);
    }

    /**
     * 购买商品
     *
     * @param productId    商品id
     * @param throughCargo 透传字段
     * @param notifyUrl 通知地址
     */
    public static void buy(String productId, String throughCargo, String notifyUrl) {
        // Same as the two-argument overload, except that notifyUrl is handed to the helper
        // unchanged.
        CGGoogleiabHelper.getInstance().buy(productId, throughCargo, notifyUrl);
    }

    /**
     * 是否允许购买
     */
    public static boolean canMakePurchases() {
        // Unlike the other calls, this answer goes back to the Unity caller directly as the return
        // value, not through a message.
        return CGGoogleiabHelper.getInstance().canMakePurchases();
    }

    public static void checkOngoingSubscripthonOrders() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "native CGGoogleiabWrapper checkOngoingSubscripthonOrders");
        // Results come back as onCheckOnGoingSubScriptOrder through the delegate, or as
        // OnCheckOngoingSubscriptOrdersError through the listener that setDelegate registered.
        CGGoogleiabHelper.getInstance().onCheckOnGoingSubscriptOrders();
    }

    /**
     * 获取商店的国家码
     */
    public static void fetchStoreCountryCode() {
        // A new callback object is created for each request, so overlapping fetches each send
        // their own OnFetchStoreCountryCodeComplete message with the code under the key
        // "country_code".
        CGGoogleiabHelper.getInstance().fetchStoreCountryCode(new CGPayment.FetchStoreCountryCodeCallback() {
            @Override
            public void onFetchStoreCountryCodeComplete(String countryCode) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnFetchStoreCountryCodeComplete");
                jsonObject.addProperty("country_code", countryCode);
                CGWrapperUtils.UnitSendMessage(callBack, jsonObject.toString());
            }
        });
    }

    /**
     * 重新获取特定订单的透传值
     *
     * @param providerOrderId 渠道订单号
     */
    public static void getThroughCargoWithProviderOrderId(String providerOrderId) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "native CGGoogleiabWrapper checkOngoingSubscripthonOrders");
        // The answer arrives through the delegate's onOrderInfoSuccess or onOrderInfoError, which
        // Unity receives as OnGetThroughCargoSuccess or OnGetThroughCargoError.
        CGGoogleiabHelper.getInstance().getThroughCargoWithProviderOrderId(providerOrderId);
    }

    /**
     * 调用支付服务器接口
     * @param googlePlayIAPDataJson GooglePlayIAPData对象的字符串
     */
    public static void paymentServerApi(String googlePlayIAPDataJson) {
        // The whole string is turned into an object by GooglePlayIAPData.strToObj, so what happens
        // on malformed JSON depends on that method.
        GooglePlayIAPData data = GooglePlayIAPData.strToObj(googlePlayIAPDataJson);
        CGGoogleiabHelper.getInstance().paymentServerApi(data);
    }

    /**
     * 设置Delegate
     */
    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {

        // Only whether the callback is null is logged, never its value.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity setDelegate unityCallBack:%s", null==unityCallBack ? "null" : "non-null"));

        // The static field is set first, so the listeners registered below send to this callback
        // as soon as they fire.
        callBack = unityCallBack;
        CGPayment.getInstance().setDelegate(delegate);
        // Each setDelegate call registers a new anonymous listener; the CGError is nested as its
        // own JSON string under the ERROR key.
        CGPayment.getInstance().setCheckOnGoingSubScriptOrderErrorDelegate(new CGPayment.CheckOnGoingSubScriptOrderErrorDelegate() {
            @Override
            public void onCheckOnGoingSubScriptOrderError(CGError cgError) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCheckOngoingSubscriptOrdersError");
                jsonObject.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
                CGWrapperUtils.UnitSendMessage(callBack, jsonObject.toString());
            }
        });
        /**
         * 接收非预订单的购买
         */
        setNonPreOrderPurchasesCallback();
        /**
         * 接收未获取到的商品信息
         */
        CGPayment.getInstance().setUnfetchedProductResponseCallback(new CGPayment.UnfetchedProductResponseCallback() {
            @Override
            public void onUnfetchedProductResponse(String response) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnUnfetchedProductResponse");
                // The raw response string is passed through unchanged as the MESSAGE value.
                jsonObject.addProperty(CGWrapperUtils.MESSAGE, response);
                CGWrapperUtils.UnitSendMessage(callBack, jsonObject.toString());
            }
        });
    }

    /**
     * 设置不需要消耗的商品id
     */
    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void setNonConsumptionProductids(String noConsumptionProductIdsJsonArrStr) {

        try {
            // If the string is not a valid JSON array, the exception is caught below and only
            // printed, and the helper is not told anything.
            JSONArray nonConsumptionProductIdsJsonArr = new JSONArray(noConsumptionProductIdsJsonArrStr);
            // An empty array skips the helper call, so whatever non-consumable ids were set before
            // stay in place.
            if (nonConsumptionProductIdsJsonArr.length() > 0) {
                List<String> list = new ArrayList<>(nonConsumptionProductIdsJsonArr.length());
                for (int i = 0, len = nonConsumptionProductIdsJsonArr.length(); i < len; i++) {
                    // If getString throws for any element, the whole list is dropped and none of
                    // it reaches the helper.
                    list.add(nonConsumptionProductIdsJsonArr.getString(i));
                }
                CGGoogleiabHelper.getInstance().setNonConsumpProductIds(list);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setNonPreOrderPurchasesCallback() {
        CGPayment.getInstance().setNonPreOrderPurchasesCallback(new CGPayment.NonPreOrderPurchasesCallback() {
            @Override
            public void onNonPreOrderPurchasesCallback(List<String> list) {
                // Null or empty lists are dropped, so Unity never receives an empty array.
                if (list == null || list.isEmpty()) {
                    return;
                }
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnNonPreOrderPurchasesCallback");
                // The list is serialized as text, so ["a","b"] arrives as the string
                // "[\"a\",\"b\"]" nested inside the outer JSON.
                jsonObject.addProperty(CGWrapperUtils.MESSAGE, new JSONArray(list).toString());
                CGWrapperUtils.UnitSendMessage(callBack, jsonObject.toString());
            }
        });
    }

    /**
     * 设置订单的透传值
     * @param productId 商品id
     * @param throughCargo 透传参数
     * @param providerOrderId 渠道订单号
     */
    public static void setThroughCargoForOngoingPurchases(String productId, String throughCargo, String providerOrderId) {
        CGGoogleiabHelper.getInstance().setThroughCargoForOngoingPurchases(productId, throughCargo, providerOrderId);
    }

    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void startHelper() {
        // A null product list is passed, and unlike the String overload, this one does not
        // register the delegate.
        CGGoogleiabHelper.getInstance().startHelper(null);
    }

    /**
     * 启动支付初始化操作
     * @param sortedProductIdsJsonArrayStr Json格式的商品id列表
     */
    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void startHelper(String sortedProductIdsJsonArrayStr) {

        // The delegate is registered before initialization so that init results, including the
        // failures reported below, reach Unity even if setDelegate never ran; the Unity callback
        // itself still comes only from setDelegate.
        CGPayment.getInstance().setDelegate(delegate);

        try {
            // For example, "[\"gold\",\"gem\"]" becomes [gold, gem] in that order, "[]" takes the
            // else branch, and "abc" throws; both "[]" and "abc" end in OnPaymentInitializeError
            // with InitGoogleIabFailed.
            JSONArray sortedProductIdsJsonArray = new JSONArray(sortedProductIdsJsonArrayStr);
            if (sortedProductIdsJsonArray.length()>0) {
                List<String> sortedProductIds = new ArrayList<>(sortedProductIdsJsonArray.length());
                for (int i=0, len=sortedProductIdsJsonArray.length(); i<len; i++) {
                    sortedProductIds.add(sortedProductIdsJsonArray.getString(i));
                }
                CGGoogleiabHelper.getInstance().startHelper(sortedProductIds);
            } else {
                if (null != delegate) {
                    // An empty list fails at once, without contacting the helper.
                    delegate.onInitializeError(CGError.InitGoogleIabFailed);
                }
            }
        } catch (JSONException e) {
            // The parse error is not rethrown to the Unity caller; Unity gets the same
            // initialization failure message as for an empty list.
            e.printStackTrace();
            //这里不再抛出异常，而是直接走失败逻辑
            delegate.onInitializeError(CGError.InitGoogleIabFailed);
        }
    }

    public static void tryCompleteUnFinishPayWithHands() {
        CGGoogleiabHelper.getInstance().tryCompleteUnFinishPayWithHands();
    }

    /**
     * Maps each CGPayment.Delegate event to a fixed Unity function name, with payload keys taken
     * from CGWrapperUtils constants; errors are sent as nested JSON strings from toJsonString.
     */
    private static class GoogleiabDelegate implements CGPayment.Delegate {
        @Override
        public void OnPurchaseSuccessWithOrderId(String productId, String providerOrderId) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnPaymentPurchaseSuccessWithOrderId");
            jsonObject.addProperty(CGWrapperUtils.PRODUCT_ID, productId);
            jsonObject.addProperty(CGWrapperUtils.PROVIDER_ORDER_ID, providerOrderId);
            CGWrapperUtils.UnitSendMessage(callBack, jsonObject.toString());
        }

        @Override
        public void onCheckOnGoingSubScriptOrder(String message) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "checkOngoingSubscripthonOrders：" + message.toString());
            JsonObject jsonObject = new JsonObject();
            // This function name starts with a lowercase letter, unlike the others, and the Unity
            // side has to match it exactly.
            jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onCheckOnGoingSubScriptOrder");
            jsonObject.addProperty(CGWrapperUtils.MESSAGE, message);
            CGWrapperUtils.UnitSendMessage(callBack, jsonObject.toString());
        }

        @Override
        public void onCreateOrderIdComplete(String productId, String providerOrderId, String throughCargo) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCreateOrderIdComplete");
            jsonObject.addProperty(CGWrapperUtils.PRODUCT_ID, productId);
            jsonObject.addProperty(CGWrapperUtils.PROVIDER_ORDER_ID, providerOrderId);
            jsonObject.addProperty(CGWrapperUtils.THROUGH_CARGO, throughCargo);
            CGWrapperUtils.UnitSendMessage(callBack, jsonObject.toString());
        }

        @Override
        public void onInitializeError(CGError cgError) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnPaymentInitializeError");
            jsonObject.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
            CGWrapperUtils.UnitSendMessage(callBack, jsonObject.toString());
        }

        @Override
        public void onInitializeSuccess(String message) {
            String tmpMsg;
            // A null message is turned into "" so that Unity gets an empty string under MESSAGE
            // instead of a JSON null.
            if (null == message) {
                tmpMsg = "";
            } else {
                tmpMsg = message;
            }

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnPaymentInitializeSuccess");
            jsonObject.addProperty(CGWrapperUtils.MESSAGE, tmpMsg);
            CGWrapperUtils.UnitSendMessage(callBack, jsonObject.toString());
        }

        @Override
        public void onOrderInfoError(CGError cgError) {
            JsonObject jsonObject = new JsonObject();
            // Order-info results answer getThroughCargoWithProviderOrderId, so they go out under
            // the through-cargo function names.
            jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetThroughCargoError");
            jsonObject.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
            CGWrapperUtils.UnitSendMessage(callBack, jsonObject.toString());
        }

        @Override
        public void onOrderInfoSuccess(String throughCargo, String providerOrderId) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetThroughCargoSuccess");
            jsonObject.addProperty(CGWrapperUtils.THROUGH_CARGO, throughCargo);
            jsonObject.addProperty(CGWrapperUtils.PROVIDER_ORDER_ID, providerOrderId);
            CGWrapperUtils.UnitSendMessage(callBack, jsonObject.toString());
        }

        @Override
        public void onPurchaseError(CGError cgError) {

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnPaymentPurchaseError");
            jsonObject.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
            CGWrapperUtils.UnitSendMessage(callBack, jsonObject.toString());
        }

        @Override
        public void onPurchaseSuccess(String productId, String throughCargo) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnPaymentPurchaseSuccess");
            jsonObject.addProperty(CGWrapperUtils.PRODUCT_ID, productId);
            jsonObject.addProperty(CGWrapperUtils.THROUGH_CARGO, throughCargo);
            CGWrapperUtils.UnitSendMessage(callBack, jsonObject.toString());
        }
    }
}
