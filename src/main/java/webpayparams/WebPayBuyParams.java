package webpayparams;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * What the game hands to the web-pay cashier for one purchase, parsed from the JSON Unity sends.
 */
public class WebPayBuyParams implements Proguard {
    private String productId;
    private String productName;
    private String productIcon;
    private String gameName;
    private String appServId;
    private String throughCargo;
    private String fakeId;
    private String realRoleId;
    private String extraInfo;

    /**
     * The parameters in the JSON, or null when it is not a JSON object.
     */
    public static WebPayBuyParams fromJson(String json) {
        try {
            return new Gson().fromJson(json, WebPayBuyParams.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductIcon() {
        return productIcon;
    }

    public String getGameName() {
        return gameName;
    }

    public String getAppServId() {
        return appServId;
    }

    public String getThroughCargo() {
        return throughCargo;
    }

    public String getFakeId() {
        return fakeId;
    }

    public String getRealRoleId() {
        return realRoleId;
    }

    public String getExtraInfo() {
        return extraInfo;
    }
}
