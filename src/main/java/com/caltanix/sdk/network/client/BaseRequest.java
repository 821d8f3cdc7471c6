package com.caltanix.sdk.network.client;

import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.utils.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A payment server request: posts {"action":..., "data":...} to the payment server URL from the
 * SDK config, off the main thread, and answers on the main thread with the reply's "data" as T,
 * or with a NetworkError when the request fails or the reply's "code" is not 0.
 */
public abstract class BaseRequest<T> {
    private static final Gson gson = new Gson();

    protected abstract String action();

    protected abstract Object requestData();

    protected abstract Class<T> responseType();

    public void post(final ResultCallback<T> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("action", action());
        body.add("data", gson.toJsonTree(requestData()));
        HttpUtils.requestAsync(CGPayment.getInstance().getServerUrl(), body.toString(), new HttpUtils.Callback() {
            @Override
            public void onResponse(String response) {
                T data;
                try {
                    JsonObject reply = JsonParser.parseString(response).getAsJsonObject();
                    int code = reply.get("code").getAsInt();
                    if (code != 0) {
                        callback.onFailure(new NetworkError(code, reply.get("message").getAsString()));
                        return;
                    }
                    data = gson.fromJson(reply.get("data"), responseType());
                } catch (RuntimeException e) {
                    callback.onFailure(new NetworkError(-1, "unreadable reply: " + response));
                    return;
                }
                callback.onSuccess(data);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(new NetworkError(-1, String.valueOf(e)));
            }
        });
    }
}
