/*
 * Checks the Unity bridge for Google Play billing: starting the helper, buying, completing
 * unfinished purchases, answering order and subscription queries, and fetching the store country.
 * Each answer arrives as a JSON message to a named Unity handler, recorded by the Unity class from
 * CGWebPayCashierWrapperTest and read with await, text or errorCode. Purchases are paid through
 * BillingClient.pay, and StandInServer keeps the created orders keyed by provider order id. Tests
 * call clear() between steps so that await finds the current step's answer.
 */
package com.caltanix.sdk.unity3d.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.caltanix.sdk.ContextConstantUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class CGGoogleiabWrapperTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own recorder.
     */
    private final CGWebPayCashierWrapperTest.Unity unity = new CGWebPayCashierWrapperTest.Unity();

    private String start() throws Exception {
        TestSupport.launch();
        CGGoogleiabWrapper.setDelegate(unity);
        // gem_404 is the one id the store does not return, and it is reported back as unfetched.
        CGGoogleiabWrapper.startHelper("[\"gem_100\",\"gem_500\",\"vip_month\",\"gem_404\"]");
        return unity.await("OnPaymentInitializeSuccess").get("message").getAsString();
    }

    private String text(String function, String key) throws InterruptedException {
        return unity.await(function).get(key).getAsString();
    }

    @Test
    public void startHelperReportsStoreDetailsAndUnfetchedIds() throws Exception {
        String details = start();
        assertTrue(details.contains("\"productId\":\"vip_month\"") && details.contains("\"price\":\"$4.99\""));
        assertEquals("[\"gem_404\"]", text("OnUnfetchedProductResponse", "message"));
        assertTrue(CGGoogleiabWrapper.canMakePurchases());
        // An empty list and a bare id that is not a JSON array both fail with 2001.
        for (String ids : new String[]{"[]", "gem_100"}) {
            unity.clear();
            CGGoogleiabWrapper.startHelper(ids);
            assertEquals(2001, unity.errorCode("OnPaymentInitializeError"));
        }
        unity.clear();
        // With no arguments, it answers with the same details as the first start; the failed
        // starts in between don't change them.
        CGGoogleiabWrapper.startHelper();
        assertEquals(details, text("OnPaymentInitializeSuccess", "message"));
    }

    @Test
    public void buyEndsUnpaidUntilTheUserPaysThenVerifiesAndConsumes() throws Exception {
        start();
        CGGoogleiabWrapper.buy("gem_100", "cargo1");
        // Without payment, the buy ends in 2002.
        assertEquals(2002, unity.errorCode("OnPaymentPurchaseError"));
        unity.clear();
        CGGoogleiabWrapper.buy("gem_100", "cargo2", "http://localhost:18765/notify");
        String orderId = text("OnCreateOrderIdComplete", "providerOrderId");
        // The notify URL given to buy is kept on the order.
        assertEquals("http://localhost:18765/notify", StandInServer.orders.get(orderId).getString("notify_url"));
        assertEquals(2002, unity.errorCode("OnPaymentPurchaseError"));
        // Paying the pending product completes the buy: it reports success with its through cargo
        // and order id, then the purchase is consumed and leaves the owned list.
        Purchase purchase = BillingClient.pay("gem_100");
        assertEquals("cargo2", text("OnPaymentPurchaseSuccess", "throughCargo"));
        assertEquals(orderId, text("OnPaymentPurchaseSuccessWithOrderId", "providerOrderId"));
        TestSupport.await(() -> !BillingClient.owned.contains(purchase));
    }

    private boolean sent(String function, String key, String value) {
        // Unlike await, this looks at all recorded messages, not just the first one per handler,
        // and it does not wait.
        return unity.messages.stream().anyMatch(m -> m.get("callbackFunctionName").getAsString().equals(function) && m.get(key).getAsString().equals(value));
    }

    @Test
    public void upkeepCompletesUnverifiedPurchasesAndAnswersOrders() throws Exception {
        start();
        // The later empty list does not undo this: the gem_500 purchase is still owned at the end
        // of the test.
        CGGoogleiabWrapper.setNonConsumptionProductids("[\"gem_500\"]");
        CGGoogleiabWrapper.setNonConsumptionProductids("[]");
        CGGoogleiabWrapper.buy("vip_month", "v1");
        String vipOrderId = text("OnCreateOrderIdComplete", "providerOrderId");
        unity.await("OnPaymentPurchaseError");
        unity.clear();
        CGGoogleiabWrapper.buy("gem_500", "c5");
        String orderId = text("OnCreateOrderIdComplete", "providerOrderId");
        CGGoogleiabWrapper.getThroughCargoWithProviderOrderId(orderId);
        assertEquals("c5", text("OnGetThroughCargoSuccess", "throughCargo"));
        assertEquals(orderId, text("OnGetThroughCargoSuccess", "providerOrderId"));
        // An unknown order id gets OnGetThroughCargoError.
        CGGoogleiabWrapper.getThroughCargoWithProviderOrderId("no-such-order");
        unity.await("OnGetThroughCargoError");
        unity.await("OnPaymentPurchaseError");
        unity.clear();
        // A made-up purchase token fails verification with 2004, and the order gets no
        // purchase_token.
        CGGoogleiabWrapper.paymentServerApi(new JSONObject().put("product_id", "gem_500").put("provider_order_id", orderId)
                .put("purchase_token", "made-up").put("original_json", "{\"productId\":\"gem_500\",\"purchaseToken\":\"made-up\"}").toString());
        assertEquals(2004, unity.errorCode("OnPaymentPurchaseError"));
        assertFalse(StandInServer.orders.get(orderId).has("purchase_token"));
        unity.clear();
        // With the server down, paying fails verification with 2004 and the purchases stay
        // unfinished; the finally block restarts the server for the later steps and tests.
        StandInServer.stop();
        Purchase purchase;
        Purchase vip;
        try {
            vip = BillingClient.pay("vip_month");
            assertEquals(2004, unity.errorCode("OnPaymentPurchaseError"));
            unity.clear();
            purchase = BillingClient.pay("gem_500");
            assertEquals(2004, unity.errorCode("OnPaymentPurchaseError"));
        } finally {
            StandInServer.start();
        }
        // Replaces the through cargo of the unfinished gem_500 purchase, so the completion below
        // reports c5-again.
        CGGoogleiabWrapper.setThroughCargoForOngoingPurchases("gem_500", "c5-again", orderId);
        CGGoogleiabWrapper.tryCompleteUnFinishPayWithHands();
        // Completion finishes both unfinished purchases, acknowledges each one, and reports
        // vip_month under the order id of its earlier buy.
        TestSupport.await(() -> sent("OnPaymentPurchaseSuccess", "throughCargo", "c5-again")
                && sent("OnPaymentPurchaseSuccessWithOrderId", "providerOrderId", vipOrderId));
        TestSupport.await(() -> purchase.isAcknowledged() && vip.isAcknowledged());
        assertTrue(BillingClient.owned.contains(purchase));

        unity.clear();
        BillingClient.pay("vip_month");
        // Paying with no buy in progress reports the purchase to OnNonPreOrderPurchasesCallback as
        // an array of purchase JSON strings; the first one is sent to the server API.
        String iap = JsonParser.parseString(text("OnNonPreOrderPurchasesCallback", "message")).getAsJsonArray().get(0).getAsString();
        CGGoogleiabWrapper.paymentServerApi(iap);
        assertEquals(2004, unity.errorCode("OnPaymentPurchaseError"));
        CGGoogleiabWrapper.checkOngoingSubscripthonOrders();
        // The ongoing-subscription check lists the vip_month purchase token; with billing
        // disconnected, it fails with 2006.
        assertTrue(text("onCheckOnGoingSubScriptOrder", "message").contains(JsonParser.parseString(iap).getAsJsonObject().get("purchase_token").getAsString()));
        BillingClient.disconnect();
        CGGoogleiabWrapper.checkOngoingSubscripthonOrders();
        assertEquals(2006, unity.errorCode("OnCheckOngoingSubscriptOrdersError"));
        CGGoogleiabWrapper.startHelper();
    }

    @Test
    public void fetchStoreCountryCodeAnswersThePlayAccountCountry() throws Exception {
        start();
        CGGoogleiabWrapper.fetchStoreCountryCode();
        // The Play account country is US, and it is also stored under country_code_billing.
        assertEquals("US", text("OnFetchStoreCountryCodeComplete", "country_code"));
        assertEquals("US", ContextConstantUtils.getNormalKV("country_code_billing"));
    }
}
