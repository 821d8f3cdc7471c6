package com.caltanix.sdk.payment.googleiab;

import com.android.billingclient.api.Purchase;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

/**
 * A Google Play purchase with the order it pays for: what the payment server verifies, and what
 * the game gets as JSON for a purchase made outside its orders.
 */
public class GooglePlayIAPData implements Proguard {
    @SerializedName("product_id")
    public String productId;

    @SerializedName("provider_order_id")
    public String providerOrderId;

    @SerializedName("through_cargo")
    public String throughCargo;

    @SerializedName("purchase_token")
    public String purchaseToken;

    @SerializedName("original_json")
    public String originalJson;

    GooglePlayIAPData(Purchase purchase, String providerOrderId, String throughCargo) {
        productId = purchase.getProducts().get(0);
        purchaseToken = purchase.getPurchaseToken();
        originalJson = purchase.getOriginalJson();
        this.providerOrderId = providerOrderId;
        this.throughCargo = throughCargo;
    }

    /**
     * The data in the JSON, or null when it is not a JSON object.
     */
    public static GooglePlayIAPData strToObj(String json) {
        try {
            return new Gson().fromJson(json, GooglePlayIAPData.class);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
