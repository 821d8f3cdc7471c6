/*
 * Checks the JSON lines the payment logger writes to the Android log: their level, type, error
 * fields and parameters, and the span a web pay launch records on its order. Each report is found
 * by reading back the newest log line under the tag passed as the report's second argument. The
 * first test reuses the web pay setup from CGWebPayCashierWrapperTest, so its Unity recorder and
 * BUY request drive the init and the launch.
 */
package com.caltanix.sdk.payment.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.unity3d.payment.CGWebPayCashierWrapper;
import com.caltanix.sdk.unity3d.payment.CGWebPayCashierWrapperTest;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class LogUtilPaymentTest {

    /**
     * Parses the newest captured line for the tag; with no lines for that tag, get(-1) throws, so
     * call this only after a report with that tag.
     */
    private static JSONObject lastEvent(String tag) throws Exception {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return new JSONObject(logs.get(logs.size() - 1).msg);
    }

    @Test
    public void reportsWriteOneEventLineAndALaunchSpansTheOrder() throws Exception {
        CGWebPayCashierWrapperTest.Unity unity = new CGWebPayCashierWrapperTest.Unity();
        CGWebPayCashierWrapperTest.launchWebPay(unity, "USD", "[\"gem_100\"]");
        unity.await("OnInitializeWebPaySuccess");
        // Web pay init logs under the cashier's own tag, with the products nested in event_params
        // as a JSON string that holds a data array.
        JSONObject init = lastEvent("CGWebPayCashier");
        assertEquals("webpay_init", init.getString("event_name"));
        assertEquals("success", init.getString("event_type"));
        assertEquals("gem_100", new JSONObject(init.getString("event_params")).getJSONArray("data").getJSONObject(0).getString("productId"));

        CGWebPayCashierWrapper.launchCashier(CGWebPayCashierWrapperTest.BUY);
        unity.await("OnCashierLaunched");
        // The launch's order is the one carrying BUY's through cargo "cargo-7" and a non-empty
        // span id.
        JSONObject order = StandInServer.orders.values().stream().filter(o -> o.optString("through_cargo").equals("cargo-7")
                && !o.optString("rum_span_id").isEmpty()).findFirst().get();
        // The span has no parent, and once the launch is done no span stays active.
        assertEquals("", order.getString("rum_parent_span_id"));
        assertEquals("", LogUtilPayment.getActiveSpanId());

        // A record with an error logs at level e as a rum entry and copies the error's code, 7
        // here.
        LogUtilPayment.reportLogRumRecord("evt", "Cashier", "pay", null, "went wrong", new CGError(7, "bad"));
        JSONObject record = lastEvent("Cashier");
        assertEquals("record", record.getString("event_type"));
        assertEquals("e", record.getString("log_level"));
        assertEquals("rum", record.getString("log_type"));
        assertEquals(7, record.getInt("error_code"));
        assertEquals("went wrong", record.getString("logs"));
        // A console report with no error leaves out both log_type and error_code.
        LogUtilPayment.reportLog("evt", "Cashier", "pay", new JsonObject(), "note", CGLog.EventType.console, CGLog.LogLevel.i, null);
        record = lastEvent("Cashier");
        assertEquals("i", record.getString("log_level"));
        assertEquals("{}", record.getString("event_params"));
        assertFalse(record.has("log_type") || record.has("error_code"));
    }

    @Test
    public void paramsAreNormalisedToAJsonObject() throws Exception {
        JsonArray array = new JsonArray();
        array.add("a");
        // An array or a List is wrapped as {"data": [...]}, while a plain string adds no
        // event_params at all.
        LogUtilPayment.reportLogRumBegin("evt", "Norm", "m", array, null);
        assertEquals("{\"data\":[\"a\"]}", lastEvent("Norm").getString("event_params"));
        LogUtilPayment.reportLogRumSuccess("evt", "Norm", "m", Arrays.asList("b", "c"), null);
        assertEquals("{\"data\":[\"b\",\"c\"]}", lastEvent("Norm").getString("event_params"));
        LogUtilPayment.reportLogRumBegin("evt", "Norm", "m", "plain", null);
        assertFalse(lastEvent("Norm").has("event_params"));
    }
}
