// Stand-in for the game's servers (not reachable here): a small JDK HTTP server on localhost that
// answers the SDK config's URLs from what it is sent. "/" answers the domain check; "/register"
// registers a push token for a user; "/payment" runs the action that a payment request names, on the
// products of products.json beside it, verifying purchases with the Google Play Billing stand-in;
// "/social" learns whose Facebook id each sender is and answers the game user ids of the Facebook
// friends it is sent.
package standin;

import com.android.billingclient.api.BillingClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    /** The port that the SDK config's URLs name. */
    public static final int PORT = 18765;

    /** Each push registration received, as sent. */
    public static final List<JSONObject> registrations = new CopyOnWriteArrayList<>();

    /** Each payment order created, by its provider order id: the request's data. */
    public static final Map<String, JSONObject> orders = new ConcurrentHashMap<>();

    /** The game user id of each Facebook id that has sent a social request with both. */
    private static final Map<String, String> facebookUsers = new ConcurrentHashMap<>();

    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", exchange -> reply(exchange, 200, "ok"));
        server.createContext("/register", exchange -> {
            JSONObject request = readJson(exchange);
            if (request == null || request.optString("token").isEmpty() || request.optString("user_id").isEmpty()) {
                reply(exchange, 400, "{\"code\":1,\"message\":\"token and user_id are required\"}");
                return;
            }
            registrations.add(request);
            reply(exchange, 200, "{\"code\":0,\"user_id\":" + JSONObject.quote(request.optString("user_id")) + "}");
        });
        server.createContext("/social", exchange -> {
            JSONObject request = readJson(exchange);
            JSONArray friends = request == null ? null : request.optJSONArray("fb_ids");
            if (friends == null) {
                reply(exchange, 400, "{\"code\":1,\"message\":\"fb_ids is required\"}");
                return;
            }
            if (!request.optString("fb_id").isEmpty() && !request.optString("user_id").isEmpty()) {
                facebookUsers.put(request.optString("fb_id"), request.optString("user_id"));
            }
            JSONArray fpids = new JSONArray();
            for (int i = 0; i < friends.length(); i++) {
                String userId = facebookUsers.get(friends.optString(i));
                if (userId != null) {
                    fpids.put(userId);
                }
            }
            reply(exchange, 200, "{\"code\":0,\"fpids\":" + fpids + "}");
        });
        server.createContext("/payment", exchange -> {
            JSONObject request = readJson(exchange);
            try {
                JSONObject data = payment(request.getString("action"), request.getJSONObject("data"));
                reply(exchange, 200, new JSONObject().put("code", 0).put("data", data).toString());
            } catch (Exception e) {
                reply(exchange, 200, "{\"code\":1,\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static JSONObject readJson(HttpExchange exchange) throws IOException {
        try {
            return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return null;
        }
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Runs a payment action on its data from products.json and the orders made; a refusal throws
     * with the reason.
     */
    static JSONObject payment(String action, JSONObject data) throws Exception {
        JSONObject productData;
        try (InputStream in = StandInServer.class.getResourceAsStream("products.json")) {
            productData = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONArray products = productData.getJSONArray("products");
        switch (action) {
            case "payment.common.get_product_list": {
                // Each requested product that exists, under each currency with its price there.
                JSONArray ids = new JSONArray(data.getString("product_ids"));
                JSONArray currencies = productData.getJSONArray("currencies");
                JSONObject byCurrency = new JSONObject();
                for (int c = 0; c < currencies.length(); c++) {
                    JSONArray list = new JSONArray();
                    for (int i = 0; i < ids.length(); i++) {
                        JSONObject product = find(products, ids.getString(i));
                        if (product != null) {
                            product = new JSONObject(product.toString());
                            JSONObject prices = (JSONObject) product.remove("prices");
                            list.put(product.put("currency", currencies.getString(c)).put("price", prices.opt(currencies.getString(c))));
                        }
                    }
                    byCurrency.put(currencies.getString(c), list);
                }
                return new JSONObject().put("currency_list", currencies).put("products", byCurrency);
            }
            case "payment.google.create_order":
            case "payment.common.create_provider_order": {
                // A new order; its cashier link is the currency's cashier page, when there is one
                // (Google Play orders name no currency).
                if (find(products, data.getString("product_id")) == null) {
                    throw new IllegalArgumentException("unknown product " + data.getString("product_id"));
                }
                String orderId = newOrder(data);
                String page = productData.getJSONObject("cashier_pages").optString(data.optString("currency"), null);
                return new JSONObject().put("provider_order_id", orderId).put("cashier_link", page == null ? null : page + "?order=" + orderId);
            }
            case "payment.google.verify_purchase": {
                // As a game server asks the store: the Google Play Billing stand-in must hold the
                // purchase token as paid for the order's product, and an order is paid once.
                JSONObject order = orders.get(data.optString("provider_order_id"));
                String token = data.optString("purchase_token");
                if (order == null || order.has("purchase_token") || BillingClient.owned.stream().noneMatch(purchase ->
                        purchase.getPurchaseToken().equals(token) && purchase.getProducts().contains(order.optString("product_id")))) {
                    throw new IllegalArgumentException("purchase matches no unpaid order");
                }
                order.put("purchase_token", token);
                return new JSONObject().put("provider_order_id", data.getString("provider_order_id"));
            }
            case "payment.common.get_order_info": {
                JSONObject order = orders.get(data.getString("provider_order_id"));
                if (order == null) {
                    throw new IllegalArgumentException("unknown order " + data.getString("provider_order_id"));
                }
                return new JSONObject().put("provider_order_id", data.getString("provider_order_id")).put("through_cargo", order.opt("through_cargo"));
            }
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }

    private static JSONObject find(JSONArray products, String productId) {
        for (int i = 0; i < products.length(); i++) {
            if (products.optJSONObject(i).optString("productId").equals(productId)) {
                return products.optJSONObject(i);
            }
        }
        return null;
    }

    private static String newOrder(JSONObject data) {
        String orderId = UUID.randomUUID().toString();
        orders.put(orderId, data);
        return orderId;
    }
}
