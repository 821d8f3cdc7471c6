/*
 * Checks that the BI payment event fills its properties both from positional arguments and from a
 * JSON order. It also checks that the web pay cashier wraps the same kind of properties under a
 * "payment" event. Every event here picks up the install source from local storage, so that value
 * is saved once before anything is built.
 */
package com.caltanix.sdk.bi.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.caltanix.sdk.payment.webpaycashier.CGWebPayCashier;
import com.caltanix.sdk.payment.webpaycashier.model.request.CreateOrderRequest;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class BiKpiPaymentEventTest {

    @Test
    public void bothConstructorsFillThePaymentPropertiesAndWebPayAttributesHoldThem() throws Exception {
        Activity activity = TestSupport.launch().get();
        // Saved before the first event is built, since each install_source assertion below expects
        // this "organic" value.
        LocalStorageUtils.save(activity, "install_source_network", "organic");
        // The trailing 1 comes back as the numeric is_test field.
        JsonObject fields = new BiKpiPaymentEvent("4.99", "USD", "gem_100", "100 Gems", "inapp", "T-1", "google",
                "gems", "100", "", "O-1", 1).getProperties();
        assertEquals("gem_100", fields.get("iap_product_id").getAsString());
        assertEquals("O-1", fields.get("order_id").getAsString());
        assertEquals(1, fields.get("is_test").getAsInt());
        assertEquals("organic", fields.get("install_source").getAsString());

        JsonObject order = JsonParser.parseString("{\"amount\":\"19.99\",\"cg_transaction_id\":\"C-9\",\"is_test\":0}").getAsJsonObject();
        fields = new BiKpiPaymentEvent(order).getProperties();
        assertEquals("19.99", fields.get("amount").getAsString());
        assertEquals("C-9", fields.get("cg_transaction_id").getAsString());
        // A field the order JSON lacks, such as iap_product_id, comes out as an empty string
        // rather than being left out.
        assertEquals("", fields.get("iap_product_id").getAsString());
        assertEquals("organic", fields.get("install_source").getAsString());
        // With is_test as the text "yes" instead of a number, the built properties carry no
        // install_source.
        order.addProperty("is_test", "yes");
        assertFalse(new BiKpiPaymentEvent(order).getProperties().has("install_source"));

        CreateOrderRequest request = new CreateOrderRequest("pay", "player-7", "gem_100", "USD", "4.99");
        request.productName = "100 Gems";
        // Builds the event from the product id and the order request, taking the product name from
        // request.productName and setting data_from to "webpay".
        JsonObject attributes = CGWebPayCashier.getInstance().createBaseBiPaymentData("gem_100", request);
        assertEquals("payment", attributes.get("event_name").getAsString());
        JsonObject properties = attributes.getAsJsonObject("properties");
        assertEquals("100 Gems", properties.get("iap_product_name").getAsString());
        assertEquals("webpay", properties.get("data_from").getAsString());
        assertEquals("organic", properties.get("install_source").getAsString());
    }
}
