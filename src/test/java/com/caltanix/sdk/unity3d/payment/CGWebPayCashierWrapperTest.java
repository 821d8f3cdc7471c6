/*
 * Checks the Unity bridge for the web pay cashier: initialising with product ids and launching the
 * cashier, with the error code each failing case gives. Unity records every message the SDK sends
 * to the game, and launchWebPay brings up the activity, billing and web pay in one call;
 * CGGoogleiabWrapperTest and LogUtilPaymentTest reuse both. StandInServer keeps the created orders
 * keyed by id, so tests can read back what an order carried.
 */
package com.caltanix.sdk.unity3d.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.payment.googleiab.CGGoogleiabHelper;
import com.caltanix.sdk.payment.webpaycashier.CGWebPayCashier;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class CGWebPayCashierWrapperTest {
    /**
     * Also used by LogUtilPaymentTest, which finds the launched order by the through cargo
     * "cargo-7".
     */
    public static final String BUY = "{\"productId\":\"gem_100\",\"productName\":\"100 Gems\",\"gameName\":\"Idle\",\"productIcon\":\"gem.png\",\"throughCargo\":\"cargo-7\"}";

    /** The game's Unity side: records each message it receives. */
    public static class Unity implements CGSDKUnityCallBack {
        /**
         * Each message is parsed into an object with a callbackFunctionName field, which find()
         * and the other tests read.
         */
        final List<JsonObject> messages = new ArrayList<>();

        @Override
        public void onCallBack(String message) {
            // A message that is not a JSON object makes this throw.
            messages.add(JsonParser.parseString(message).getAsJsonObject());
        }

        /** Waits for the first message to the named handler since the last clear(). */
        public JsonObject await(String function) throws InterruptedException {
            TestSupport.await(() -> find(function) != null);
            return find(function);
        }

        /**
         * Returns the earliest match, or null when none has arrived.
         */
        JsonObject find(String function) {
            return messages.stream().filter(m -> m.get("callbackFunctionName").getAsString().equals(function)).findFirst().orElse(null);
        }

        public int errorCode(String function) throws InterruptedException {
            // The error field is itself a JSON string, so it is parsed again to read its code; for
            // example, an "error" value of {"code":4002} gives 4002.
            return JsonParser.parseString(await(function).get("error").getAsString()).getAsJsonObject().get("code").getAsInt();
        }

        public void clear() {
            // Since find() takes the earliest match, clearing between steps keeps an older message
            // from answering a later await.
            messages.clear();
        }
    }

    /** Launches, starts billing and initialises web pay in the currency; Unity gets the products. */
    public static Activity launchWebPay(Unity unity, String currency, String ids) throws Exception {
        Activity activity = TestSupport.launch().get();
        CGWebPayCashierWrapper.setDelegate(unity);
        // Web pay init fails with 4001 while billing is disconnected, so billing is started and
        // waited for first.
        CGGoogleiabHelper.getInstance().startHelper(Arrays.asList("gem_100"));
        TestSupport.await(() -> CGGoogleiabHelper.getInstance().canMakePurchases());
        // The currency goes straight onto the cashier singleton before init; a null currency makes
        // init fail with 4001.
        CGWebPayCashier.getInstance().currency = currency;
        CGWebPayCashierWrapper.initializeWebPay(ids);
        return activity;
    }

    static JsonArray products(Unity unity) throws InterruptedException {
        return JsonParser.parseString(unity.await("OnInitializeWebPaySuccess").get("message").getAsString()).getAsJsonArray();
    }

    @Test
    public void initializeWebPayListsServerProductsOrTellsWhyNot() throws Exception {
        Unity unity = new Unity();
        launchWebPay(unity, "USD", "[\"gem_100\",\"gem_500\"]");
        JsonArray products = products(unity);
        assertEquals(2, products.size());
        JsonObject gem = products.get(0).getAsJsonObject();
        assertEquals("gem_100", gem.get("productId").getAsString());
        // The display price is the currency code followed by the label, here "USD" and "4.99".
        assertEquals("USD4.99", gem.get("displayPrice").getAsString());
        assertEquals("4.99", gem.get("label").getAsString());
        assertEquals("gem_500", products.get(1).getAsJsonObject().get("productId").getAsString());

        unity.clear();
        // An empty id list fails with 4002.
        CGWebPayCashierWrapper.initializeWebPay("[]");
        assertEquals(4002, unity.errorCode("OnInitializeWebPayError"));
        unity.clear();
        CGWebPayCashier.getInstance().currency = null;
        CGWebPayCashierWrapper.initializeWebPay("[\"gem_100\"]");
        assertEquals(4001, unity.errorCode("OnInitializeWebPayError"));
        unity.clear();
        CGWebPayCashier.getInstance().currency = "USD";
        BillingClient.disconnect();
        CGWebPayCashierWrapper.initializeWebPay("[\"gem_100\"]");
        assertEquals(4001, unity.errorCode("OnInitializeWebPayError"));
        unity.clear();
        // Billing is restarted after the disconnect so the server-down case below gets past it;
        // with the server stopped, init fails with 4004, and the finally block restarts the
        // server.
        CGGoogleiabHelper.getInstance().startHelper(null);
        TestSupport.await(() -> CGGoogleiabHelper.getInstance().canMakePurchases());
        StandInServer.stop();
        try {
            CGWebPayCashierWrapper.initializeWebPay("[\"gem_100\"]");
            assertEquals(4004, unity.errorCode("OnInitializeWebPayError"));
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void launchCashierOrdersAndOpensTheCashierLink() throws Exception {
        Unity unity = new Unity();
        Activity activity = launchWebPay(unity, "USD", "[\"gem_100\"]");
        products(unity);
        // The signed-in game user becomes the order's uid.
        CGSdk.onUserLogin("player-7");
        CGWebPayCashierWrapper.launchCashier(BUY);
        JsonObject launched = unity.await("OnCashierLaunched");
        assertEquals("gem_100", launched.get("productId").getAsString());
        assertEquals("cargo-7", launched.get("throughCargo").getAsString());
        // The cashier link opens as an ACTION_VIEW intent whose order query parameter is the
        // order's key on the server.
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        JSONObject order = StandInServer.orders.get(intent.getData().getQueryParameter("order"));
        assertEquals("player-7", order.getString("uid"));
        assertEquals("gem_100", order.getString("product_id"));
        assertEquals("4.99", order.getString("amount"));
        assertEquals("ta_10086", order.getString("tga_appid"));
        // The order carries the BI data built for the product, serialised as a string.
        assertTrue(order.getString("bi_data").contains("\"iap_product_id\":\"gem_100\""));

        unity.clear();
        // A request without productName fails with 4006, an unknown product fails with 4008, and
        // web pay marked uninitialised fails with 4007.
        CGWebPayCashierWrapper.launchCashier(BUY.replace("\"productName\":\"100 Gems\",", ""));
        assertEquals(4006, unity.errorCode("OnCashierLaunchFailed"));
        unity.clear();
        CGWebPayCashierWrapper.launchCashier(BUY.replace("gem_100", "gem_999"));
        assertEquals(4008, unity.errorCode("OnCashierLaunchFailed"));
        unity.clear();
        CGWebPayCashier.getInstance().initialized = false;
        CGWebPayCashierWrapper.launchCashier(BUY);
        assertEquals(4007, unity.errorCode("OnCashierLaunchFailed"));
    }

    @Test
    public void productThatFailsToCopyIsDroppedAndAnOrderWithoutLinkFails() throws Exception {
        Unity unity = new Unity();
        // gift_box does not come back, so only gem_100 is listed, priced "EUR4.59" in this
        // currency.
        launchWebPay(unity, "EUR", "[\"gem_100\",\"gift_box\"]");
        JsonArray products = products(unity);
        assertEquals(1, products.size());
        assertEquals("EUR4.59", products.get(0).getAsJsonObject().get("displayPrice").getAsString());
        int orders = StandInServer.orders.size();
        CGWebPayCashierWrapper.launchCashier(BUY);
        // The order is still created, adding one more order on the server, but the launch fails
        // with 4009.
        assertEquals(4009, unity.errorCode("OnCashierLaunchFailed"));
        assertEquals(orders + 1, StandInServer.orders.size());
    }
}
