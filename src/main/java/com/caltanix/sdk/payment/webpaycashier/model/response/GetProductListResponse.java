/*
 * Holds the product-list reply: a list of currencies and a map from string keys to lists of
 * WebPayProduct. Both are filled from JSON by their @SerializedName keys, and toString prints the
 * two as they are.
 */
package com.caltanix.sdk.payment.webpaycashier.model.response;

import webpayproduct.WebPayProduct;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class GetProductListResponse implements Proguard {

    @SerializedName("currency_list")
    public List<String> currencyList;

    @SerializedName("products")
    public Map<String, List<WebPayProduct>> products;

    @Override
    public String toString() {
        return "GetProductListResponse{" +
                "currencyList=" + currencyList +
                ", products=" + products +
                '}';
    }
}
