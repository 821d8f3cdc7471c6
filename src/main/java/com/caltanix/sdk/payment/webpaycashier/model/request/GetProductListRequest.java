/*
 * Describes the product-list call. Its public fields, keyed by their @SerializedName names, are
 * the request data, and the overrides name the action and GetProductListResponse as the reply
 * type. With no constructor of its own, every field starts null until the caller sets it.
 */
package com.caltanix.sdk.payment.webpaycashier.model.request;

import com.caltanix.sdk.network.client.BaseRequest;
import com.caltanix.sdk.payment.webpaycashier.model.response.GetProductListResponse;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.annotations.SerializedName;

public class GetProductListRequest extends BaseRequest<GetProductListResponse> implements Proguard {

    public static final String ACTION_GET_PRODUCT_LIST = "payment.common.get_product_list";

    @SerializedName("appid")
    public String appid;

    @SerializedName("country")
    public String country;

    @SerializedName("currency")
    public String currency;

    /**
     * The product ids travel as one string rather than a list, so the caller decides how several
     * ids are joined.
     */
    @SerializedName("product_ids")
    public String productIds;

    @SerializedName("game_id")
    public String gameId;

    @Override
    protected String action() {
        return ACTION_GET_PRODUCT_LIST;
    }

    @Override
    protected Object requestData() {
        return this;
    }

    @Override
    protected Class<GetProductListResponse> responseType() {
        return GetProductListResponse.class;
    }
}
