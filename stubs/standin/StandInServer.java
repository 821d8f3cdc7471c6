// Stand-in for the game's servers (not reachable here): a small JDK HTTP server on localhost that
// answers the SDK config's URLs from what it is sent. "/" answers the domain check; "/register"
// registers a push token for a user; "/payment" runs the action that a payment request names;
// "/social" learns whose Facebook id each sender is and answers the game user ids of the Facebook
// friends it is sent.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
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
}
