package com.caltanix.sdk.payment.googleiab;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;

/**
 * The Google Play billing helper: connects to Google Play Billing, fetches the game's products and
 * answers through CGPayment's delegate and callbacks.
 */
public class CGGoogleiabHelper implements PurchasesUpdatedListener {
    private static final String LOG_TAG = "CGGoogleiabHelper";
    private static final CGGoogleiabHelper instance = new CGGoogleiabHelper();
    private BillingClient billingClient;
    private List<String> productIds = new ArrayList<>();
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();

    public static CGGoogleiabHelper getInstance() {
        return instance;
    }

    public String getPaymentAppId() {
        return CGPayment.getInstance().getAppId();
    }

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
        client().startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProducts(productIds);
                } else {
                    toDelegate(d -> d.onInitializeError(CGError.InitGoogleIabFailed));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                LogUtil.terminal(LogUtil.LogType.w, null, LOG_TAG, "billing service disconnected");
            }
        });
    }

    private void queryProducts(final List<String> ids) {
        skuDetails.clear();
        final int[] pending = {2};
        final boolean[] failed = {false};
        for (String type : new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
            client().querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(ids).setType(type).build(), (result, list) -> {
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
        for (String id : ids) {
            SkuDetails sku = skuDetails.get(id);
            if (sku == null) {
                unfetched.add(id);
            } else {
                details.add(JsonParser.parseString(sku.getOriginalJson()));
            }
        }
        toDelegate(d -> d.onInitializeSuccess(details.toString()));
        CGPayment.UnfetchedProductResponseCallback callback = CGPayment.getInstance().getUnfetchedProductResponseCallback();
        if (!unfetched.isEmpty() && callback != null) {
            callback.onUnfetchedProductResponse(new JSONArray(unfetched).toString());
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "purchases updated: " + billingResult.getResponseCode());
    }

    private BillingClient client() {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(ContextConstantUtils.getActiveContext().getApplicationContext())
                    .setListener(this).enablePendingPurchases().build();
        }
        return billingClient;
    }

    private static void toDelegate(Consumer<CGPayment.Delegate> event) {
        CGPayment.Delegate delegate = CGPayment.getInstance().getDelegate();
        if (delegate != null) {
            event.accept(delegate);
        }
    }
}
