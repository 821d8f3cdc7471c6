// Stand-in for Google Play Billing's BillingClient (the Play Store is not reachable here): a store
// whose catalog is stubs/standin/products.json, each product priced in the device's currency.
// Answers come on the main thread. A purchase flow ends unpaid (the user cancels); pay() and
// disconnect() are a test's own calls: the user pays for a product, the Play service drops.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** The purchases the user owns: paid, not consumed. */
    public static final List<Purchase> owned = new CopyOnWriteArrayList<>();
    /** The client that connected last, which the store's own events reach. */
    private static BillingClient current;
    private final PurchasesUpdatedListener listener;
    private BillingClientStateListener connection;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored, enablePendingPurchases does nothing, and build succeeds even without
     * a listener. The Play Billing Builder throws from build when no listener is set or pending
     * purchases are not enabled.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return connection != null;
    }

    /**
     * Setup always succeeds here, and the client counts as ready as soon as this is called, before
     * the OK answer is posted. The Play Billing client is ready only after the Play service is
     * bound.
     */
    public void startConnection(BillingClientStateListener listener) {
        connection = listener;
        current = this;
        post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    /** A test's own call: the Play service drops the connection of the client connected last. */
    public static void disconnect() {
        BillingClientStateListener listener = current.connection;
        current.connection = null;
        listener.onBillingServiceDisconnected();
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        BillingResult result = check();
        try {
            String currency = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
            JSONArray products = catalog().getJSONArray("products");
            for (int i = 0; result.getResponseCode() == BillingResponseCode.OK && i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                String sku = product.getString("productId");
                String price = product.getJSONObject("prices").optString(currency, null);
                if (params.skus.contains(sku) && params.type.equals(product.getString("productType")) && price != null) {
                    double amount = Double.parseDouble(price);
                    found.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.type)
                            .put("title", product.getString("title")).put("description", product.getString("description"))
                            .put("price", NumberFormat.getCurrencyInstance().format(amount))
                            .put("price_amount_micros", Math.round(amount * 1_000_000))
                            .put("price_currency_code", currency).toString()));
                }
            }
        } catch (Exception e) {
            result = new BillingResult(BillingResponseCode.ERROR, "catalog unreadable: " + e);
        }
        BillingResult answer = result;
        post(() -> listener.onSkuDetailsResponse(answer, found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = check();
        if (result.getResponseCode() == BillingResponseCode.OK) {
            post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED,
                    "the user did not pay for " + params.skuDetails.getSku()), null));
        }
        return result;
    }

    /** A test's own call: the user pays for the product; the client connected last is told. */
    public static Purchase pay(String sku) throws Exception {
        String type = null;
        JSONArray products = catalog().getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (sku.equals(products.getJSONObject(i).getString("productId"))) {
                type = products.getJSONObject(i).getString("productType");
            }
        }
        Purchase purchase = new Purchase(new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseToken", UUID.randomUUID().toString()),
                type);
        owned.add(purchase);
        post(() -> current.listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
        return purchase;
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        BillingResult result = check();
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (result.getResponseCode() == BillingResponseCode.OK && purchase.type.equals(skuType)) {
                found.add(purchase);
            }
        }
        post(() -> listener.onQueryPurchasesResponse(result, found));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult result = ownedCheck(params.purchaseToken);
        owned.removeIf(purchase -> result.getResponseCode() == BillingResponseCode.OK && purchase.getPurchaseToken().equals(params.purchaseToken));
        post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult result = ownedCheck(params.purchaseToken);
        for (Purchase purchase : owned) {
            purchase.acknowledged |= result.getResponseCode() == BillingResponseCode.OK && purchase.getPurchaseToken().equals(params.purchaseToken);
        }
        post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    /** The country of the user's Play account: the device's country here. */
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        BillingResult result = check();
        BillingConfig config = result.getResponseCode() == BillingResponseCode.OK ? new BillingConfig(Locale.getDefault().getCountry()) : null;
        post(() -> listener.onBillingConfigResponse(result, config));
    }

    private BillingResult ownedCheck(String purchaseToken) {
        boolean found = owned.stream().anyMatch(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
        return !isReady() || found ? check() : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "not owned: " + purchaseToken);
    }

    private BillingResult check() {
        return isReady() ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
    }

    private static JSONObject catalog() throws Exception {
        try (InputStream in = BillingClient.class.getResourceAsStream("/standin/products.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
