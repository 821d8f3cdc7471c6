// Stand-in for the Facebook SDK's app events (Facebook's analytics is not reachable here): each
// event is logged and kept in events; the anonymous device id is made once and kept in the app's
// preferences.
package com.facebook.appevents;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppEventsLogger {
    /** Each event logged, as {"_eventName", "_appId", its parameters..}. */
    public static final List<JSONObject> events = new CopyOnWriteArrayList<>();

    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * Takes only an app id, whereas the Facebook SDK's newLogger takes a Context, with the app id
     * optional.
     */
    public static AppEventsLogger newLogger(String applicationId) {
        return new AppEventsLogger(applicationId);
    }

    public void logEvent(String eventName) {
        logEvent(eventName, new Bundle());
    }

    public void logEvent(String eventName, Bundle parameters) {
        JSONObject event = new JSONObject();
        try {
            event.put("_eventName", eventName).put("_appId", applicationId);
            for (String key : parameters.keySet()) {
                event.put(key, parameters.get(key));
            }
        } catch (JSONException e) {
            Log.e("AppEventsLogger", "event dropped: " + eventName, e);
            return;
        }
        events.add(event);
        Log.i("AppEventsLogger", event.toString());
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        parameters.putString("_valueToSum", purchaseAmount.toPlainString());
        parameters.putString("fb_currency", currency.getCurrencyCode());
        logEvent("fb_mobile_purchase", parameters);
    }

    public static String getAnonymousAppDeviceGUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE);
        String id = prefs.getString("anonymousAppDeviceGUID", null);
        if (id == null) {
            // The id is a bare random UUID here, while the Facebook SDK prefixes the ids it makes.
            id = UUID.randomUUID().toString();
            prefs.edit().putString("anonymousAppDeviceGUID", id).apply();
        }
        return id;
    }
}
