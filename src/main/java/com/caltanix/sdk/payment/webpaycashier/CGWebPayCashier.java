/*
 * Runs the web checkout. initializeWebPay fetches the product catalogue for the current currency
 * from the server and caches it. launchCashier looks up a cached product, posts a create-order
 * request and opens the returned cashier link with an ACTION_VIEW intent. Calls must come in
 * order: set currency while the Google IAP helper can make purchases, then run a successful
 * initializeWebPay, which fills productMap and sets initialized, and only then can launchCashier
 * find products. The single instance shares currency, initialized and productMap across both flows
 * and their network callbacks, and each public step reports begin, success or fail events through
 * LogUtilPayment.
 */
package com.caltanix.sdk.payment.webpaycashier;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import webpayparams.WebPayBuyParams;
import webpayproduct.WebPayProduct;

import com.caltanix.sdk.CGResultCallbackV2;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.events.BiKpiPaymentEvent;
import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.error.CGWebPayErrorCode;
import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.client.ResultCallback;
import com.caltanix.sdk.payment.ListUtils;
import com.caltanix.sdk.payment.googleiab.CGGoogleiabHelper;
import com.caltanix.sdk.payment.log.LogUtilPayment;
import com.caltanix.sdk.payment.webpaycashier.model.request.CreateOrderRequest;
import com.caltanix.sdk.payment.webpaycashier.model.request.GetProductListRequest;
import com.caltanix.sdk.payment.webpaycashier.model.response.CreateOrderResponse;
import com.caltanix.sdk.payment.webpaycashier.model.response.GetProductListResponse;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGWebPayCashier {

    /**
     * Must be non-empty before initializeWebPay, which otherwise fails with IAP_NOT_INITIALIZED.
     * It picks which currency's list is read from the server response and is sent with each order.
     * Changing it after initialization leaves productMap holding the old currency's products.
     */
    public String currency = null;
    /**
     * Set true only after a successful product fetch has replaced productMap; because it is
     * volatile, a launch on another thread sees the update. A later failed initialization leaves
     * both the flag and the old map as they were.
     */
    public volatile boolean initialized = false;
    /**
     * Keyed by productId. Each successful initialization replaces the whole map; it is never
     * edited in place.
     */
    private ConcurrentHashMap<String, WebPayProduct> productMap;

    /**
     * Private so that getInstance is the only way to reach the instance.
     */
    private CGWebPayCashier() {

    }

    /**
     * 转换网络错误为CGSDK错误
     *
     * @param ne        网络错误
     * @param errorCode 默认错误码
     * @return CGSDK错误对象
     */
    private CGSDKError convertNetworkError(NetworkError ne, CGWebPayErrorCode errorCode) {
        // A null NetworkError still yields an error with the default code, plus a context note
        // saying the network error was null.
        if (ne == null) {
            CGSDKError err = CGSDKError.createError(errorCode);
            err.setUniContext("NetworkError is null");
            return err;
        } else {
            return ne.toCGSDKError(errorCode);
        }
    }

    /**
     * INSTANCE is created when getInstance first touches this holder class, and JVM class
     * initialisation makes that creation happen once even under concurrent calls.
     */
    private static class SingletonHolder {
        private static final CGWebPayCashier INSTANCE = new CGWebPayCashier();
    }

    public static CGWebPayCashier getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /* --------------------------------- 内部方法 --------------------------------- */


    /**
     * 内部拉起收银台方法
     */
    private void innerLaunchCashier(final WebPayBuyParams webPayBuyParams, final CGResultCallbackV2<CreateOrderResponse> callback) {
        // 1. 参数校验
        if (webPayBuyParams == null ||
                TextUtils.isEmpty(webPayBuyParams.getProductId()) ||
                TextUtils.isEmpty(webPayBuyParams.getProductName()) ||
                TextUtils.isEmpty(webPayBuyParams.getGameName()) ||
                TextUtils.isEmpty(webPayBuyParams.getProductIcon())) {
            // The checks run in order: required params, then the initialized flag, then the
            // product lookup. Each failure calls back synchronously before any request is made, so
            // launchCashier ends its span at once.
            callback.onFailed(
                    CGSDKError.createError(CGWebPayErrorCode.MISSING_REQUIRED_PARAMS)
            );
            return;
        }

        // 2. 检查初始化状态
        if (!initialized) {
            callback.onFailed(
                    CGSDKError.createError(CGWebPayErrorCode.NOT_INITIALIZED)
            );
            return;
        }

        // 3. 查找商品信息
        final String productId = webPayBuyParams.getProductId();
        WebPayProduct product = null;
        if (productMap != null) {
            product = productMap.get(productId);
        }
        // An id missing from the cache fails with PRODUCT_NOT_FOUND. That covers ids the server
        // did not return for the current currency and products lost while copying.
        if (product == null) {
            callback.onFailed(
                    CGSDKError.createError(CGWebPayErrorCode.PRODUCT_NOT_FOUND)
            );
            return;
        }

        // 4. 准备创建订单参数
        String paymentAppId = CGGoogleiabHelper.getInstance().getPaymentAppId();
        String userId = ContextConstantUtils.getUserId();
        // label holds the server's original price string, because innerInitializeWebPay copies
        // product.price into it before rewriting price.
        String productLabel = product.label; // 从商品信息中提取label字段

        // Null values become empty strings for the five constructor arguments; the fields set
        // afterwards may stay null.
        CreateOrderRequest createOrderRequest = new CreateOrderRequest(
                StringUtils.convertNullToEmpty(paymentAppId),
                StringUtils.convertNullToEmpty(userId),
                StringUtils.convertNullToEmpty(productId),
                StringUtils.convertNullToEmpty(currency),
                StringUtils.convertNullToEmpty(productLabel));
        createOrderRequest.gameId = ContextConstantUtils.getGameId();
        createOrderRequest.appservid = webPayBuyParams.getAppServId();
        createOrderRequest.throughCargo = webPayBuyParams.getThroughCargo();
        createOrderRequest.project = "App";
        createOrderRequest.productName = webPayBuyParams.getProductName();
        createOrderRequest.productIcon = webPayBuyParams.getProductIcon();
        createOrderRequest.gameName = webPayBuyParams.getGameName();
        createOrderRequest.deviceLanguage = LanguageResourceUtils.getDeviceLanguageTag();
        createOrderRequest.gameLanguage = LanguageResourceUtils.getGameLanguageTag();
        createOrderRequest.fakeId = webPayBuyParams.getFakeId();
        createOrderRequest.realRoleId = webPayBuyParams.getRealRoleId();

        // 设置extraInfo字段
        createOrderRequest.extraInfo = webPayBuyParams.getExtraInfo();

        // 从kv中获取国家码
        Object country_code_billing = ContextConstantUtils.getNormalKV("country_code_billing");
        // The billing country code is optional: with no KV value, countryCode stays unset;
        // otherwise the stored value is stringified whatever its type.
        if (country_code_billing != null) {
            createOrderRequest.countryCode = String.valueOf(country_code_billing);
        }
        createOrderRequest.deviceId = CGSPrivacyDataManager.getInstance().getAndroidID();
        // The active span ids come from the webpay span that launchCashier opened, which ties this
        // order to that trace.
        createOrderRequest.rumParentSpanId = LogUtilPayment.getActiveParentSpanId();
        createOrderRequest.rumSpanId = LogUtilPayment.getActiveSpanId();

        // 从fpcs配置中读取 thinkinggame 的 ta_app_id
        JSONObject obj = (JSONObject) ContextConstantUtils.getNormalKV("core_fpcs_config");
        // Walks core_fpcs_config, then marketing, then thinkinggame, then ta_app_id. A missing
        // level leaves tgaAppid unset, and a missing key yields null through optString's fallback.
        if (obj != null) {
            JSONObject marketingObject = obj.optJSONObject("marketing");
            if (marketingObject != null) {
                JSONObject thinkinggameObject = marketingObject.optJSONObject("thinkinggame");
                if (thinkinggameObject != null) {
                    createOrderRequest.tgaAppid = thinkinggameObject.optString("ta_app_id", null);
                }
            }
        }

        // Must run after productName is set, since createBaseBiPaymentData reads it from the
        // request. On any error that method returns an empty object, so biData becomes "{}".
        createOrderRequest.biData = createBaseBiPaymentData(productId, createOrderRequest).toString();

        // 将请求参数上报到RUM日志
        LogUtilPayment.reportLogRumBegin(LogUtilPayment.EVENT_WEBPAY_REQUEST_CASHIER_URL, "CGWebPayCashier", "innerLaunchCashier", createOrderRequest, null);

        // 5. 发起请求创建订单
        createOrderRequest.post(new ResultCallback<CreateOrderResponse>() {
            @Override
            public void onSuccess(final CreateOrderResponse response) {
                // A response without a cashier link counts as a failure even though the request
                // itself succeeded.
                if (response == null || TextUtils.isEmpty(response.cashierLink)) {
                    // 创建订单失败
                    CGSDKError err = CGSDKError.createError(CGWebPayErrorCode.CASHIER_REQUEST_FAILED);
                    LogUtilPayment.reportLogRumFailed(LogUtilPayment.EVENT_WEBPAY_REQUEST_CASHIER_URL, "CGWebPayCashier", "innerLaunchCashier", null, null, err);
                    callback.onFailed(err);
                } else {
                    // 创建订单成功
                    final String cashierUrl = response.cashierLink;

                    // Logs the full response as the success event, then an openurl begin event
                    // that carries the link.
                    LogUtilPayment.reportLogRumSuccess(LogUtilPayment.EVENT_WEBPAY_REQUEST_CASHIER_URL, "CGWebPayCashier", "innerLaunchCashier", response, null);

                    final JsonObject params = new JsonObject();
                    params.addProperty("url", cashierUrl);
                    LogUtilPayment.reportLogRumBegin(LogUtilPayment.EVENT_WEBPAY_OPENURL, "CGWebPayCashier", "innerLaunchCashier", params, null);
                    // The caller hears of success before the link is opened. launchCashier's
                    // callback ends the webpay span here, so the UI-thread step below runs after
                    // the span has closed, and failing to open the link does not change the
                    // outcome already reported.
                    callback.onSuccess(response);
                    CGMainThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any exception from parsing the link, getting the current activity or
                            // starting it is only recorded as an openurl record event.
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.cashierLink));
                                ContextConstantUtils.getCurrentActivity().startActivity(intent);
                            } catch (Exception e) {
                                LogUtilPayment.reportLogRumRecord(LogUtilPayment.EVENT_WEBPAY_OPENURL, "CGWebPayCashier", "innerLaunchCashier", params, "launchCashier startActivity Exception:" + Log.getStackTraceString(e), null);
                            }
                        }
                    });
                }
            }

            // Transport failures are converted with CASHIER_REQUEST_FAILED as the default code,
            // logged as a fail event and passed on.
            @Override
            public void onFailure(NetworkError ne) {
                // 网络请求失败
                CGSDKError err = convertNetworkError(ne, CGWebPayErrorCode.CASHIER_REQUEST_FAILED);
                LogUtilPayment.reportLogRumFailed(LogUtilPayment.EVENT_WEBPAY_REQUEST_CASHIER_URL, "CGWebPayCashier", "innerLaunchCashier", null, null, err);
                callback.onFailed(err);
            }
        });
    }

    /**
     * 内部初始化方法
     */
    private void innerInitializeWebPay(List<String> productIdList, final InitializeWebPayCallback callback) {
        // 检查初始化准备条件
        if (!CGGoogleiabHelper.getInstance().canMakePurchases()) {
            // Preconditions are checked before any request: the IAP helper is ready, currency is
            // set, at least one product id remains and a payment app id exists. An empty currency
            // also reports IAP_NOT_INITIALIZED, the same code as the helper check.
            callback.onInitializeWebPayError(
                    CGSDKError.createError(CGWebPayErrorCode.IAP_NOT_INITIALIZED));
            return;
        }
        if (TextUtils.isEmpty(currency)) {
            callback.onInitializeWebPayError(
                    CGSDKError.createError(CGWebPayErrorCode.IAP_NOT_INITIALIZED));
            return;
        }

        // 移除null和空字符串
        ListUtils.removeEmptyStrings(productIdList);

        // 验证商品ID列表
        if (productIdList == null || productIdList.isEmpty()) {
            // Empty here means nothing was left after pruning; a list such as [null, ""] fails
            // this way.
            callback.onInitializeWebPayError(
                    CGSDKError.createError(CGWebPayErrorCode.PRODUCT_IDS_EMPTY));
            return;
        }
        String paymentAppId = CGGoogleiabHelper.getInstance().getPaymentAppId();
        if (TextUtils.isEmpty(paymentAppId)) {
            callback.onInitializeWebPayError(
                    CGSDKError.createError(CGWebPayErrorCode.FPCS_CONFIG_MISSING));
            return;
        }
        // 构建请求参数
        GetProductListRequest request = new GetProductListRequest();
        request.appid = paymentAppId;
        // Product ids travel as one JSON array string; the ids gem_100 and gem_500, for example,
        // become ["gem_100","gem_500"].
        request.productIds = new Gson().toJson(productIdList);
        request.gameId = ContextConstantUtils.getGameId();
        request.currency = currency;
        // 从kv中获取国家码
        Object country_code_billing = ContextConstantUtils.getNormalKV("country_code_billing");
        if (country_code_billing != null) {
            request.country = String.valueOf(country_code_billing);
        }

        // 发起请求
        request.post(new ResultCallback<GetProductListResponse>() {
            @Override
            public void onSuccess(GetProductListResponse response) {
                // 检查响应和商品列表
                if (response == null || response.products == null || response.products.get(currency) == null || response.products.get(currency).isEmpty()) {
                    callback.onInitializeWebPayError(
                            CGSDKError.createError(CGWebPayErrorCode.SERVER_EMPTY_LIST));
                    return;
                }
                // 将商品加入缓存
                ConcurrentHashMap<String, WebPayProduct> tempProductMap = new ConcurrentHashMap<>();
                List<WebPayProduct> tempProductList = new ArrayList<>();
                for (WebPayProduct product : response.products.get(currency)) {
                    try {
                        WebPayProduct product_new = new WebPayProduct();
                        product_new.currency = product.currency;
                        product_new.productId = product.productId;
                        product_new.title = product.title;
                        product_new.description = product.description;
                        product_new.productType = product.productType;
                        // displayPrice joins currency and price with no separator: currency "USD"
                        // and price "4.99" give "USD4.99". price is then replaced by
                        // getPriceAmount's value as a string.
                        product_new.displayPrice = product.currency + product.price;
                        product_new.label = product.price;
                        product_new.price = String.valueOf(product.getPriceAmount());
                        product_new.extra = product.extra;
                        // Each copy is added to the list before the map. A null productId makes
                        // the ConcurrentHashMap put throw after the add, so that copy comes back
                        // in the list but is missing from the cache. With duplicate ids the map
                        // keeps the last copy, while the list keeps every copy.
                        tempProductList.add(product_new);
                        tempProductMap.put(product_new.productId, product_new);
                    } catch (Exception e) {
                        // 异常catch,上报曝光，问题商品直接舍弃
                        // A product that fails to copy is dropped from both the list and the map,
                        // and the loop continues.
                        String msg = "innerInitializeWebPay copy Exception:" + Log.getStackTraceString(e);
                        LogUtilPayment.reportLogRumRecord("innerInitializeWebPay", "CGWebPayCashier", "innerInitializeWebPay", null, msg, null);
                    }
                }

                // 返回转换后的商品列表
                productMap = tempProductMap;
                initialized = true;
                callback.onInitializeWebPaySuccess(tempProductList);
            }

            @Override
            public void onFailure(NetworkError ne) {
                // 网络请求失败
                CGSDKError err = convertNetworkError(ne, CGWebPayErrorCode.INIT_REQUEST_FAILED);
                callback.onInitializeWebPayError(err);
            }
        });
    }

    /**
     * 构造支付打点的基础BI数据
     */
    public JsonObject createBaseBiPaymentData(String productId, CreateOrderRequest request) {
        // Product id and name default to empty strings. The type comes from the cached product,
        // defaulting to "inapp" when the product is not cached or has no type. BiKpiPaymentEvent
        // supplies the base attributes and properties, and data_from and the device language are
        // added to them.
        try {
            JsonObject params = new JsonObject();
            params.addProperty("iap_product_id", productId != null ? productId : "");
            String productName = "";
            if (request != null && request.productName != null) {
                productName = request.productName;
            }
            params.addProperty("iap_product_name", productName);

            String productType = "inapp";
            WebPayProduct product = null;
            if (productMap != null) {
                product = productMap.get(productId);
            }
            if (product != null && product.productType != null) {
                productType = product.productType;
            }
            params.addProperty("iap_product_type", productType);

            BiKpiPaymentEvent baseEvent = new BiKpiPaymentEvent(params);
            JsonObject baseAttr = baseEvent.getAttributes();
            JsonObject properties = baseEvent.getProperties();

            // 添加额外的属性
            properties.addProperty("data_from", "webpay");
            properties.addProperty("lang", LanguageResourceUtils.getDeviceLanguageTag());

            // The properties are stored back under "properties" on the attributes object once the
            // additions are made.
            baseAttr.add("properties", properties);

            LogUtil.terminal(LogUtil.LogType.d, null, "CGWebPayCashier",
                    "createBaseDateToBiPayment attr:" + baseAttr.toString());
            return baseAttr;
        } catch (Exception | Error e) {
            LogUtilPayment.reportLogRumRecord(LogUtilPayment.EVENT_WEBPAY_LAUNCH_CASHIER, "CGWebPayCashier", "createBaseDateToBiPayment", null, "createBaseDateToBiPayment exception:" + Log.getStackTraceString(e), null);
            return new JsonObject();
        }
    }

    /**
     * 解析商品ID字符串为列表
     *
     * @param productIds 商品ID列表字符串
     * @return 商品ID列表
     */
    public List<String> parseProductIds(String productIds) {
        // Returns null, not an empty list, both for an empty array and for input that does not
        // parse, such as a null or non-JSON string. JSON null entries stay null and non-string
        // values become their text, so [1,"a",null] gives "1", "a" and null.
        List<String> productIdList = null;
        try {
            JSONArray jsonArray = new JSONArray(productIds);
            if (jsonArray.length() > 0) {
                productIdList = new ArrayList<String>(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); ++i) {
                    // JsonArray check
                    String id = jsonArray.isNull(i)
                            ? null
                            : jsonArray.optString(i, null);
                    productIdList.add(id);
                }
            }
        } catch (Exception e) {
            LogUtilPayment.reportLogRumRecord(LogUtilPayment.EVENT_WEBPAY_OPENURL, "CGWebPayCashier", "initializeWebPay", null, "initializeWebPay Exception:" + Log.getStackTraceString(e), null);
        }
        return productIdList;
    }


    /* --------------------------------- 初始化方法 --------------------------------- */

    /**
     * 初始化接口
     */
    public interface InitializeWebPayCallback {

        /**
         * Receives the copied product list for the current currency, in the order the server
         * returned it.
         */
        void onInitializeWebPaySuccess(List<WebPayProduct> list);

        void onInitializeWebPayError(CGSDKError err);
    }

    public void initializeWebPay(List<String> productIds, final InitializeWebPayCallback callback) {
        // Without a callback the call is only logged as a console event; no begin event is sent
        // and no request is made.
        if (callback == null) {
            LogUtilPayment.reportLog("initializeWebPay", "CGWebPayCashier", "initializeWebPay", null, "callback is null", CGLog.EventType.console, null, null);
            return;
        }
        // The begin event records the requested ids as given, before pruning, along with the
        // current currency.
        final JsonObject params = new JsonObject();
        JsonArray ids = new JsonArray();
        if (productIds != null) {
            for (String id : productIds) {
                ids.add(id);
            }
        }
        params.add("productIds", ids);
        params.addProperty("currency", currency);
        LogUtilPayment.reportLogRumBegin(LogUtilPayment.EVENT_WEBPAY_INIT, "CGWebPayCashier", "initializeWebPay", params, null);
        // Wraps the caller's callback so that each outcome is logged as the init success or fail
        // event before being forwarded.
        innerInitializeWebPay(productIds, new InitializeWebPayCallback() {
            @Override
            public void onInitializeWebPaySuccess(List<WebPayProduct> list) {
                LogUtilPayment.reportLogRumSuccess(LogUtilPayment.EVENT_WEBPAY_INIT, "CGWebPayCashier", "initializeWebPay", list, null);
                callback.onInitializeWebPaySuccess(list);
            }

            @Override
            public void onInitializeWebPayError(CGSDKError err) {
                LogUtilPayment.reportLogRumFailed(LogUtilPayment.EVENT_WEBPAY_INIT, "CGWebPayCashier", "initializeWebPay", null, null, err);
                callback.onInitializeWebPayError(err);
            }
        });
    }

    /* --------------------------------- 拉起收银台方法 --------------------------------- */
    /**
     * 拉起收银台接口
     */
    public interface CashierLaunchCallback {
        /**
         * Receives the productId and throughCargo from the caller's params once the order is
         * created, before the cashier link is opened.
         */
        void onCashierLaunched(String productId, String throughCargo);

        void onCashierLaunchFailed(CGSDKError err);
    }

    public void launchCashier(final WebPayBuyParams webPayBuyParams, final CashierLaunchCallback callback) {
        // Same null-callback guard as initializeWebPay; no span is opened in this case.
        if (callback == null) {
            LogUtilPayment.reportLog("launchCashier", "CGWebPayCashier", "launchCashier", null, "callback is null", CGLog.EventType.console, null, null);
            return;
        }
        // The span opens before the begin event, so that event and the order request's span ids
        // fall inside it; both callback paths end it.
        LogUtilPayment.beginWebPaySpan();
        LogUtilPayment.reportLogRumBegin(LogUtilPayment.EVENT_WEBPAY_LAUNCH_CASHIER, "CGWebPayCashier", "launchCashier", webPayBuyParams, null);
        innerLaunchCashier(webPayBuyParams, new CGResultCallbackV2<CreateOrderResponse>() {
            @Override
            public void onSuccess(CreateOrderResponse response) {
                JsonObject params = new JsonObject();
                // webPayBuyParams is non-null here because innerLaunchCashier reports success only
                // after validating it.
                params.addProperty("productId", webPayBuyParams.getProductId());
                params.addProperty("throughCargo", webPayBuyParams.getThroughCargo());
                LogUtilPayment.reportLogRumSuccess(LogUtilPayment.EVENT_WEBPAY_LAUNCH_CASHIER, "CGWebPayCashier", "launchCashier", params, null);
                LogUtilPayment.endWebPaySpan();
                callback.onCashierLaunched(webPayBuyParams.getProductId(), webPayBuyParams.getThroughCargo());
            }

            @Override
            public void onFailed(CGSDKError err) {
                LogUtilPayment.reportLogRumFailed(LogUtilPayment.EVENT_WEBPAY_LAUNCH_CASHIER, "CGWebPayCashier", "launchCashier", null, null, err);
                LogUtilPayment.endWebPaySpan();
                callback.onCashierLaunchFailed(err);
            }
        });
    }
}
