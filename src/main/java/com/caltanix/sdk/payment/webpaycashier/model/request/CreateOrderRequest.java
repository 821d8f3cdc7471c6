/*
 * Describes the create-order call of the web pay cashier. Its public fields, keyed by their
 * @SerializedName names, form the request data, and the overrides give BaseRequest the action name
 * and CreateOrderResponse as the reply class. The constructor sets five core order fields, and
 * every other field starts null until the caller fills it before sending.
 */
package com.caltanix.sdk.payment.webpaycashier.model.request;

import com.caltanix.sdk.network.client.BaseRequest;
import com.caltanix.sdk.payment.webpaycashier.model.response.CreateOrderResponse;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.annotations.SerializedName;

public class CreateOrderRequest extends BaseRequest<CreateOrderResponse> implements Proguard {

    public static final String ACTION_CREATE_ORDER = "payment.common.create_provider_order";

    @SerializedName("appid")
    public String appid;

    @SerializedName("uid")
    public String uid;

    @SerializedName("device_id")
    public String deviceId;

    @SerializedName("through_cargo")
    public String throughCargo;

    @SerializedName("real_role_id")
    public String realRoleId;

    @SerializedName("product_id")
    public String productId;

    @SerializedName("currency")
    public String currency;

    /**
     * Amount is carried as a string, so its format is up to the caller, and nothing here parses or
     * checks it.
     */
    @SerializedName("amount")
    public String amount;

    @SerializedName("extra_info")
    public String extraInfo;

    @SerializedName("product_name")
    public String productName;

    @SerializedName("product_icon")
    public String productIcon;

    @SerializedName("game_name")
    public String gameName;

    @SerializedName("game_language")
    public String gameLanguage;

    @SerializedName("bi_data")
    public String biData;

    @SerializedName("project")
    public String project;

    @SerializedName("appservid")
    public String appservid;

    @SerializedName("fake_id")
    public String fakeId;

    @SerializedName("game_id")
    public String gameId;

    @SerializedName("country_code")
    public String countryCode;

    @SerializedName("device_language")
    public String deviceLanguage;

    @SerializedName("rum_parent_span_id")
    public String rumParentSpanId;

    @SerializedName("rum_span_id")
    public String rumSpanId;

    @SerializedName("tga_appid")
    public String tgaAppid;

    /**
     * Only these five fields are set here, and the arguments are copied without any null or empty
     * checks.
     */
    public CreateOrderRequest(String appid, String uid, String productId, String currency, String amount) {
        this.appid = appid;
        this.uid = uid;
        this.productId = productId;
        this.currency = currency;
        this.amount = amount;
    }

    @Override
    protected String action() {
        return ACTION_CREATE_ORDER;
    }

    @Override
    protected Object requestData() {
        // Returns the request itself, so these annotated fields, not a separate payload object,
        // are the request data.
        return this;
    }

    @Override
    protected Class<CreateOrderResponse> responseType() {
        return CreateOrderResponse.class;
    }
}
