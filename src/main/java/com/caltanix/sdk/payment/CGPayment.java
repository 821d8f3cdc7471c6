/*
 * Keeps one shared instance that holds the payment config and the listeners the Google Play
 * billing helper looks up each time it has something to report. Each listener has a single
 * settable field, so setting one replaces the previous listener. While a listener is null, the
 * helper's events for it are dropped. The config is read on every getter call, so a later
 * initialize takes effect at once.
 */
package com.caltanix.sdk.payment;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.proguardkeep.Proguard;

import java.util.List;

import org.json.JSONObject;

/**
 * The payment part: holds the SDK config's "payment" section (payment app id and payment server
 * URL) and the delegate and callbacks through which the Google Play billing helper answers.
 */
public class CGPayment implements Proguard {
    private static final CGPayment instance = new CGPayment();
    /**
     * Starts as an empty object so the getters work before initialize is called.
     */
    private JSONObject config = new JSONObject();
    private Delegate delegate;
    private CheckOnGoingSubScriptOrderErrorDelegate checkOnGoingSubScriptOrderErrorDelegate;
    private NonPreOrderPurchasesCallback nonPreOrderPurchasesCallback;
    private UnfetchedProductResponseCallback unfetchedProductResponseCallback;

    public static CGPayment getInstance() {
        return instance;
    }

    /**
     * A null section keeps the config already held rather than clearing it.
     */
    public void initialize(JSONObject config) {
        if (config != null) {
            this.config = config;
        }
    }

    public String getAppId() {
        // Null when the section has no "app_id".
        return config.optString("app_id", null);
    }

    public String getServerUrl() {
        // With no default given, optString returns "" when "server_url" is missing, and
        // BaseRequest then posts to that empty URL.
        return config.optString("server_url");
    }

    /**
     * CGGoogleiabHelper calls onInitializeSuccess or onInitializeError after fetching products,
     * and onCreateOrderIdComplete once the server has made an order. It calls both
     * purchase-success methods after verification, and onPurchaseError for each failure to buy,
     * pay or verify.
     */
    public interface Delegate {
        void OnPurchaseSuccessWithOrderId(String productId, String providerOrderId);

        void onCheckOnGoingSubScriptOrder(String message);

        void onCreateOrderIdComplete(String productId, String providerOrderId, String throughCargo);

        void onInitializeError(CGError cgError);

        void onInitializeSuccess(String message);

        void onOrderInfoError(CGError cgError);

        void onOrderInfoSuccess(String throughCargo, String providerOrderId);

        void onPurchaseError(CGError cgError);

        void onPurchaseSuccess(String productId, String throughCargo);
    }

    /**
     * Receives "" when the store's billing config is unavailable.
     */
    public interface FetchStoreCountryCodeCallback {
        void onFetchStoreCountryCodeComplete(String countryCode);
    }

    public interface CheckOnGoingSubScriptOrderErrorDelegate {
        void onCheckOnGoingSubScriptOrderError(CGError cgError);
    }

    /**
     * Receives, as GooglePlayIAPData JSON strings, the purchases that match no order started by
     * buy. It is called after every completion pass, even with an empty list.
     */
    public interface NonPreOrderPurchasesCallback {
        void onNonPreOrderPurchasesCallback(List<String> list);
    }

    /**
     * Receives a JSON array string of the requested product ids that the store did not return.
     */
    public interface UnfetchedProductResponseCallback {
        void onUnfetchedProductResponse(String response);
    }

    public Delegate getDelegate() {
        return delegate;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public CheckOnGoingSubScriptOrderErrorDelegate getCheckOnGoingSubScriptOrderErrorDelegate() {
        return checkOnGoingSubScriptOrderErrorDelegate;
    }

    public void setCheckOnGoingSubScriptOrderErrorDelegate(CheckOnGoingSubScriptOrderErrorDelegate delegate) {
        this.checkOnGoingSubScriptOrderErrorDelegate = delegate;
    }

    public NonPreOrderPurchasesCallback getNonPreOrderPurchasesCallback() {
        return nonPreOrderPurchasesCallback;
    }

    public void setNonPreOrderPurchasesCallback(NonPreOrderPurchasesCallback callback) {
        this.nonPreOrderPurchasesCallback = callback;
    }

    public UnfetchedProductResponseCallback getUnfetchedProductResponseCallback() {
        return unfetchedProductResponseCallback;
    }

    public void setUnfetchedProductResponseCallback(UnfetchedProductResponseCallback callback) {
        this.unfetchedProductResponseCallback = callback;
    }
}
