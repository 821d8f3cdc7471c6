/*
 * Holds the create-order reply: the provider's order id and the cashier link, read from their JSON
 * keys. Its toString prints both fields and puts quotes only around the link.
 */
package com.caltanix.sdk.payment.webpaycashier.model.response;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.annotations.SerializedName;

public class CreateOrderResponse implements Proguard {

    @SerializedName("provider_order_id")
    public String providerOrderId;

    @SerializedName("cashier_link")
    public String cashierLink;

    @Override
    public String toString() {
        return "CreateOrderResponse{" +
                "providerOrderId=" + providerOrderId +
                ", cashierLink='" + cashierLink + '\'' +
                '}';
    }
}
