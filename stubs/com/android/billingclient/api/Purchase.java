// Stand-in for Google Play Billing's Purchase: a purchase as the store records it, kept as its JSON.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class Purchase {
    private final JSONObject json;
    /** The product's type, which the store knows (not part of the purchase's JSON). */
    final String type;
    boolean acknowledged;

    Purchase(JSONObject json, String type) {
        this.json = json;
        this.type = type;
    }

    public String getOriginalJson() {
        return json.toString();
    }

    public List<String> getProducts() {
        return Collections.singletonList(json.optString("productId"));
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
