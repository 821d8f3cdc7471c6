/*
 * Drives Google Play purchases through a lazily built billing client that is shared by every
 * method. startHelper connects and fetches the details of the in-app and subscription products
 * into skuDetails, which buy requires. A buy first gets an order from the payment server, records
 * it in ongoing under the product id, and then opens the store's purchase flow. Paid purchases
 * come back through onPurchasesUpdated, or through tryCompleteUnFinishPayWithHands for leftovers;
 * those with a recorded order are verified by the server, then consumed or acknowledged. Results
 * reach the game only through CGPayment's delegate and callbacks, each dropped when unset.
 */
package com.caltanix.sdk.payment.googleiab;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.network.client.BaseRequest;
import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.client.ResultCallback;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;

/**
 * The Google Play billing helper: connects to Google Play Billing, fetches the game's products,
 * buys them for orders of the payment server, which verifies each paid purchase, and answers
 * through CGPayment's delegate and callbacks.
 */
public class CGGoogleiabHelper implements PurchasesUpdatedListener {
    private static final String LOG_TAG = "CGGoogleiabHelper";
    private static final CGGoogleiabHelper instance = new CGGoogleiabHelper();
    /**
     * These continue after CGError's 2001 setup error; each is sent through onPurchaseError,
     * except ERR_ORDER_INFO (onOrderInfoError) and ERR_QUERY_SUBSCRIPTIONS (the subscription error
     * delegate).
     */
    private static final int ERR_PURCHASE = 2002;
    private static final int ERR_CREATE_ORDER = 2003;
    private static final int ERR_VERIFY = 2004;
    private static final int ERR_ORDER_INFO = 2005;
    private static final int ERR_QUERY_SUBSCRIPTIONS = 2006;
    private BillingClient billingClient;
    /**
     * Replaced by each startHelper call with a non-null list. The list is kept by reference, not
     * copied.
     */
    private List<String> productIds = new ArrayList<>();
    /**
     * Keyed by store product id, and filled from both product types by the last completed query.
     */
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();
    /** Per product, the order its purchase in progress pays for: {throughCargo, providerOrderId}. */
    private final Map<String, String[]> ongoing = new HashMap<>();
    /**
     * Products in this list are acknowledged instead of consumed after verification. The list is
     * replaced whole by setNonConsumpProductIds.
     */
    private List<String> nonConsumpProductIds = new ArrayList<>();

    public static CGGoogleiabHelper getInstance() {
        return instance;
    }

    public String getPaymentAppId() {
        return CGPayment.getInstance().getAppId();
    }

    /**
     * False before the first call that builds the client, and while the client is not connected.
     */
    public boolean canMakePurchases() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Connects and fetches the products given (null: those given last). The delegate gets their
     * store details in the given order; the unfetched-product callback gets the ids the store lacks.
     */
    public void startHelper(List<String> sortedProductIds) {
        if (sortedProductIds != null) {
            productIds = sortedProductIds;
        }
        // Every call starts a new connection on the same client and refetches the products.
        client().startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProducts(productIds);
                } else {
                    // A setup failure reports the same InitGoogleIabFailed error as a failed
                    // product query.
                    toDelegate(d -> d.onInitializeError(CGError.InitGoogleIabFailed));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged; the next startHelper call connects again.
                LogUtil.terminal(LogUtil.LogType.w, null, LOG_TAG, "billing service disconnected");
            }
        });
    }

    private void queryProducts(final List<String> ids) {
        // Cleared first, so products that are no longer requested do not linger from an earlier
        // fetch.
        skuDetails.clear();
        // Counts the two async queries; the report waits for both, and a failure in either marks
        // the whole fetch as failed.
        final int[] pending = {2};
        final boolean[] failed = {false};
        for (String type : new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
            client().querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(ids).setType(type).build(), (result, list) -> {
                // For example, if INAPP answers OK and SUBS fails, failed ends up true and the
                // delegate gets onInitializeError even though some in-app details arrived.
                failed[0] |= result.getResponseCode() != BillingClient.BillingResponseCode.OK;
                for (SkuDetails details : list) {
                    skuDetails.put(details.getSku(), details);
                }
                if (--pending[0] == 0) {
                    reportProducts(ids, failed[0]);
                }
            });
        }
    }

    private void reportProducts(List<String> ids, boolean failed) {
        if (failed) {
            toDelegate(d -> d.onInitializeError(CGError.InitGoogleIabFailed));
            return;
        }
        JsonArray details = new JsonArray();
        List<String> unfetched = new ArrayList<>();
        // Output follows the requested order, not the store's. For example, requested [a, b, c]
        // with the store knowing a and c gives details [a, c] and unfetched ["b"].
        for (String id : ids) {
            SkuDetails sku = skuDetails.get(id);
            if (sku == null) {
                unfetched.add(id);
            } else {
                details.add(JsonParser.parseString(sku.getOriginalJson()));
            }
        }
        // Success is reported even when some ids went unfetched. The unfetched callback fires only
        // when that list is non-empty and a callback is set.
        toDelegate(d -> d.onInitializeSuccess(details.toString()));
        CGPayment.UnfetchedProductResponseCallback callback = CGPayment.getInstance().getUnfetchedProductResponseCallback();
        if (!unfetched.isEmpty() && callback != null) {
            callback.onUnfetchedProductResponse(new JSONArray(unfetched).toString());
        }
    }

    public void buy(String productId, String throughCargo) {
        buy(productId, throughCargo, null);
    }

    /**
     * Has the payment server create an order, then opens Google Play's purchase flow for it; the
     * purchase arrives in onPurchasesUpdated.
     */
    public void buy(final String productId, final String throughCargo, String notifyUrl) {
        // The product must be in the last fetch; otherwise ERR_PURCHASE is reported and the server
        // is never asked for an order.
        final SkuDetails details = skuDetails.get(productId);
        if (details == null) {
            purchaseError(ERR_PURCHASE, "product not fetched: " + productId);
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("appid", getPaymentAppId());
        data.addProperty("uid", ContextConstantUtils.getUserId());
        data.addProperty("game_id", ContextConstantUtils.getGameId());
        data.addProperty("product_id", productId);
        data.addProperty("through_cargo", throughCargo);
        data.addProperty("notify_url", notifyUrl);
        new PaymentRequest("payment.google.create_order", data).post(new ResultCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject order) {
                String orderId = order.get("provider_order_id").getAsString();
                // Recorded before the flow opens so that onPurchasesUpdated can match the
                // purchase. There is one entry per product, so a second buy of the same product
                // before verification replaces the first order.
                setThroughCargoForOngoingPurchases(productId, throughCargo, orderId);
                // The delegate learns the order id before the purchase flow is shown.
                toDelegate(d -> d.onCreateOrderIdComplete(productId, orderId, throughCargo));
                // Launches on the current activity, using the details fetched earlier.
                BillingResult result = client().launchBillingFlow(ContextConstantUtils.getCurrentActivity(),
                        BillingFlowParams.newBuilder().setSkuDetails(details).build());
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    purchaseError(ERR_PURCHASE, "purchase flow not opened: " + result.getDebugMessage());
                }
            }

            @Override
            public void onFailure(NetworkError ne) {
                purchaseError(ERR_CREATE_ORDER, "order not created: " + ne);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only an OK result with a purchase list gets completed. Every other code, including a
        // user cancel, becomes ERR_PURCHASE with the response code in its message.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            completePurchases(purchases);
        } else {
            purchaseError(ERR_PURCHASE, "purchase not paid (" + billingResult.getResponseCode() + "): " + billingResult.getDebugMessage());
        }
    }

    /**
     * Links the purchase in progress of the product to the order and through-cargo it pays for.
     */
    public void setThroughCargoForOngoingPurchases(String productId, String throughCargo, String providerOrderId) {
        // Stores {throughCargo, providerOrderId}, overwriting any earlier order for the product.
        ongoing.put(productId, new String[]{throughCargo, providerOrderId});
    }

    public void setNonConsumpProductIds(List<String> productIds) {
        nonConsumpProductIds = productIds;
    }

    /**
     * Completes the paid products and subscriptions not verified yet (verified ones are consumed
     * or acknowledged).
     */
    public void tryCompleteUnFinishPayWithHands() {
        // Gathers the unacknowledged purchases of both product types, and completes them only
        // after both queries have answered.
        final List<Purchase> unfinished = new ArrayList<>();
        final int[] pending = {2};
        for (String type : new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
            client().queryPurchasesAsync(type, (result, purchases) -> {
                for (Purchase purchase : purchases) {
                    if (!purchase.isAcknowledged()) {
                        unfinished.add(purchase);
                    }
                }
                if (--pending[0] == 0) {
                    completePurchases(unfinished);
                }
            });
        }
    }

    /**
     * Has the server verify each purchase made for an order of ours; the others go to the
     * non-pre-order callback as GooglePlayIAPData JSON, for the game to settle.
     */
    private void completePurchases(List<Purchase> purchases) {
        List<String> nonPreOrder = new ArrayList<>();
        for (Purchase purchase : purchases) {
            // A purchase is matched to an order by its first product id only.
            String[] order = ongoing.get(purchase.getProducts().get(0));
            if (order == null) {
                // A purchase with no order goes out with a null order id and a null through-cargo.
                nonPreOrder.add(new Gson().toJson(new GooglePlayIAPData(purchase, null, null)));
            } else {
                paymentServerApi(new GooglePlayIAPData(purchase, order[1], order[0]));
            }
        }
        // Called on every pass when set, even when no purchase went unmatched.
        CGPayment.NonPreOrderPurchasesCallback callback = CGPayment.getInstance().getNonPreOrderPurchasesCallback();
        if (callback != null) {
            callback.onNonPreOrderPurchasesCallback(nonPreOrder);
        }
    }

    /**
     * Has the payment server verify the purchase for its order; then consumes it (acknowledges it
     * when its product is non-consumable or a subscription) and tells the delegate of the success.
     */
    public void paymentServerApi(final GooglePlayIAPData data) {
        // A null purchase reports ERR_VERIFY without any server call.
        if (data == null) {
            purchaseError(ERR_VERIFY, "no purchase data");
            return;
        }
        new PaymentRequest("payment.google.verify_purchase", data).post(new ResultCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject reply) {
                // Removed only after the server confirms. On a verify failure the entry stays, so
                // a later tryCompleteUnFinishPayWithHands pass can match the purchase and verify
                // it again.
                ongoing.remove(data.productId);
                SkuDetails details = skuDetails.get(data.productId);
                // Acknowledged when the product is listed as non-consumable or was fetched as a
                // subscription. A product missing from the last fetch and not listed is consumed.
                if (nonConsumpProductIds.contains(data.productId)
                        || details != null && BillingClient.SkuType.SUBS.equals(details.getType())) {
                    client().acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(data.purchaseToken).build(),
                            result -> log("acknowledged " + data.productId + ": " + result.getResponseCode()));
                } else {
                    client().consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(data.purchaseToken).build(),
                            (result, token) -> log("consumed " + data.productId + ": " + result.getResponseCode()));
                }
                // The delegate hears of success right after the consume or acknowledge is started,
                // without waiting for its result, and gets both success methods in this order.
                toDelegate(d -> {
                    d.onPurchaseSuccess(data.productId, data.throughCargo);
                    d.OnPurchaseSuccessWithOrderId(data.productId, data.providerOrderId);
                });
            }

            @Override
            public void onFailure(NetworkError ne) {
                purchaseError(ERR_VERIFY, "purchase not verified: " + ne);
            }
        });
    }

    /**
     * Asks the payment server for the through-cargo of the order.
     */
    public void getThroughCargoWithProviderOrderId(final String providerOrderId) {
        JsonObject data = new JsonObject();
        data.addProperty("provider_order_id", providerOrderId);
        new PaymentRequest("payment.common.get_order_info", data).post(new ResultCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject order) {
                // Answers with the provider order id that was asked about, alongside the server's
                // through-cargo.
                toDelegate(d -> d.onOrderInfoSuccess(StringUtils.getStringFromJsonObject(order, "through_cargo"), providerOrderId));
            }

            @Override
            public void onFailure(NetworkError ne) {
                // This failure goes to onOrderInfoError, not to onPurchaseError.
                toDelegate(d -> d.onOrderInfoError(new CGError(ERR_ORDER_INFO, "order info unavailable: " + ne)));
            }
        });
    }

    /**
     * Tells the delegate of the subscriptions the user owns, as a JSON array of their purchases.
     */
    public void onCheckOnGoingSubscriptOrders() {
        client().queryPurchasesAsync(BillingClient.SkuType.SUBS, (result, purchases) -> {
            // On success the delegate gets the array of the owned subscriptions' original JSON,
            // which may be empty. On failure only the separate subscription error delegate is
            // told.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                JsonArray owned = new JsonArray();
                for (Purchase purchase : purchases) {
                    owned.add(JsonParser.parseString(purchase.getOriginalJson()));
                }
                toDelegate(d -> d.onCheckOnGoingSubScriptOrder(owned.toString()));
                return;
            }
            CGPayment.CheckOnGoingSubScriptOrderErrorDelegate delegate = CGPayment.getInstance().getCheckOnGoingSubScriptOrderErrorDelegate();
            if (delegate != null) {
                delegate.onCheckOnGoingSubScriptOrderError(new CGError(ERR_QUERY_SUBSCRIPTIONS, "subscriptions not queried: " + result.getDebugMessage()));
            }
        });
    }

    /**
     * The country of the user's Play account, also kept for web-pay orders; "" when unavailable.
     */
    public void fetchStoreCountryCode(final CGPayment.FetchStoreCountryCodeCallback callback) {
        client().getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(), (result, config) -> {
            // With no billing config the caller gets "" and nothing is stored. Otherwise the code
            // is also kept under "country_code_billing" in the shared key-value store.
            String countryCode = config == null ? "" : config.getCountryCode();
            if (config != null) {
                ContextConstantUtils.putNormalKV("country_code_billing", countryCode);
            }
            callback.onFetchStoreCountryCodeComplete(countryCode);
        });
    }

    private BillingClient client() {
        // Built on first use from the active context's application context, so an activity must be
        // current at that first call. This helper is set as the purchase listener.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(ContextConstantUtils.getActiveContext().getApplicationContext())
                    .setListener(this).enablePendingPurchases().build();
        }
        return billingClient;
    }

    /**
     * The error goes only to onPurchaseError, and is dropped when no delegate is set.
     */
    private static void purchaseError(int code, String message) {
        toDelegate(d -> d.onPurchaseError(new CGError(code, message)));
    }

    private static void log(String message) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, message);
    }

    private static void toDelegate(Consumer<CGPayment.Delegate> event) {
        // Looked up on every event, so a delegate set later receives the events that follow.
        CGPayment.Delegate delegate = CGPayment.getInstance().getDelegate();
        if (delegate != null) {
            event.accept(delegate);
        }
    }

    /** A payment server request with the action and data given, answered with the reply's data. */
    private static class PaymentRequest extends BaseRequest<JsonObject> {
        private final String action;
        /**
         * Either a JsonObject or a GooglePlayIAPData; BaseRequest turns it into the request's
         * "data" with Gson.
         */
        private final Object data;

        PaymentRequest(String action, Object data) {
            this.action = action;
            this.data = data;
        }

        @Override
        protected String action() {
            return action;
        }

        @Override
        protected Object requestData() {
            return data;
        }

        @Override
        protected Class<JsonObject> responseType() {
            return JsonObject.class;
        }
    }
}
