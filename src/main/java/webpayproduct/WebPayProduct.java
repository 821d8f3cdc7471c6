package webpayproduct;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.List;

/**
 * A product sold through the web-pay cashier, as the payment server lists it and as Unity receives it.
 */
public class WebPayProduct implements Proguard {
    public String currency;
    public String productId;
    public String title;
    public String description;
    public String productType;
    public String price;
    public String label;
    public String displayPrice;
    public String extra;

    /**
     * The price as a number; throws when the price is missing or not a number.
     */
    public double getPriceAmount() {
        return Double.parseDouble(price);
    }

    public static JsonArray toJsonArray(List<WebPayProduct> products) {
        return new Gson().toJsonTree(products).getAsJsonArray();
    }
}
