/*
 * Builds a "payment" analytics event tagged Core by filling the inherited properties object with
 * order fields. The fields come either from separate arguments or from an order JSON object. Both
 * constructors finish by adding "install_source", read from local storage under
 * "install_source_network" and turned into an empty string when nothing is stored. Any exception
 * while filling is caught, so the event is still created with whatever properties were added
 * before the failure.
 */
package com.caltanix.sdk.bi.events;

import android.util.Log;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.StringUtils;
import com.google.gson.JsonObject;

public class BiKpiPaymentEvent extends BiBaseEvent implements Proguard {

    /**
     * Every order field except isTest is stored as a string exactly as passed, and isTest is
     * stored as a number. With Gson, a null string argument becomes a JSON null rather than being
     * skipped. Unlike the JSON constructor, this one never sets "cg_transaction_id".
     */
    public BiKpiPaymentEvent(String amount, String currency, String iapProductId, String iapProductName, String iapProductType,  String transactionId, String paymentProcessor,
                             String dCurrencyReceivedType, String mCurrencyReceived, String itemsReceived, String cOrderId,
                             int isTest) {
        super("payment", EventTag.Core);
        try {

            properties.addProperty("amount", amount);
            properties.addProperty("currency", currency);
            properties.addProperty("iap_product_id", iapProductId);
            properties.addProperty("iap_product_name", iapProductName);
            properties.addProperty("iap_product_type", iapProductType);
            properties.addProperty("transaction_id", transactionId);
            properties.addProperty("payment_processor", paymentProcessor);
            properties.addProperty("d_currency_received_type", dCurrencyReceivedType);
            properties.addProperty("m_currency_received", mCurrencyReceived);
            properties.addProperty("c_items_received", itemsReceived);
            properties.addProperty("order_id", cOrderId);
            properties.addProperty("is_test", isTest);

            // The current activity is the storage context, and null is the default when no value
            // was saved.
            String install_source = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), "install_source_network", null);
            properties.addProperty("install_source", StringUtils.convertNullToEmpty(install_source));


        } catch (Exception e) {
            // Only the stack trace is printed, and the partly filled event is kept.
            e.printStackTrace();
        }
    }

    /**
     * Each string field is read through StringUtils.getStringFromJsonObject under the same key
     * name it is stored under. This constructor also copies "cg_transaction_id".
     */
    public BiKpiPaymentEvent(JsonObject orderInfo){
        super("payment", EventTag.Core);

        try {

            properties.addProperty("amount", StringUtils.getStringFromJsonObject(orderInfo, "amount"));
            properties.addProperty("currency", StringUtils.getStringFromJsonObject(orderInfo, "currency"));
            properties.addProperty("iap_product_id", StringUtils.getStringFromJsonObject(orderInfo, "iap_product_id"));
            properties.addProperty("iap_product_name", StringUtils.getStringFromJsonObject(orderInfo, "iap_product_name"));
            properties.addProperty("iap_product_type", StringUtils.getStringFromJsonObject(orderInfo, "iap_product_type"));
            properties.addProperty("payment_processor", StringUtils.getStringFromJsonObject(orderInfo, "payment_processor"));
            properties.addProperty("transaction_id", StringUtils.getStringFromJsonObject(orderInfo, "transaction_id"));
            properties.addProperty("cg_transaction_id", StringUtils.getStringFromJsonObject(orderInfo, "cg_transaction_id"));
            properties.addProperty("d_currency_received_type", StringUtils.getStringFromJsonObject(orderInfo, "d_currency_received_type"));
            properties.addProperty("m_currency_received", StringUtils.getStringFromJsonObject(orderInfo, "m_currency_received"));
            properties.addProperty("c_items_received", StringUtils.getStringFromJsonObject(orderInfo, "c_items_received"));
            properties.addProperty("order_id", StringUtils.getStringFromJsonObject(orderInfo, "order_id"));

            // is_test falls back to 0 when the key is absent, so {"is_test":1} gives 1 and {}
            // gives 0. A value that getAsInt cannot read throws, and then install_source is never
            // added.
            int is_test = 0;
            if (orderInfo.has("is_test")) {
                is_test = orderInfo.get("is_test").getAsInt();
            }
            properties.addProperty("is_test", is_test);

            String install_source = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), "install_source_network", null);
            properties.addProperty("install_source", StringUtils.convertNullToEmpty(install_source));


        } catch (Exception e) {

             // Failures here go to LogUtil at debug level instead of being printed.
             LogUtil.terminal(LogUtil.LogType.d, null, "BiKpiPaymentEvent", String.format( "BiKpiPaymentEvent Exception:%s;", Log.getStackTraceString(e)));
        }

    }

}
