// Stand-in for Google Play Billing's Purchase: a purchase as the store records it, kept as its JSON.
package com.android.billingclient.api;

public class Purchase {
    private final String json;

    Purchase(String jsonPurchaseInfo) {
        json = jsonPurchaseInfo;
    }

    public String getOriginalJson() {
        return json;
    }
}
