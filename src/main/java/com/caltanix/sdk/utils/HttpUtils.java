package com.caltanix.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The SDK's HTTP calls: a GET, or a POST of a JSON body, answered with the reply's body.
 */
public class HttpUtils {
    private static final int TIMEOUT_MS = 10000;

    public interface Callback {
        void onResponse(String body);

        void onFailure(Exception e);
    }

    /**
     * Sends a GET when body is null, else POSTs body as JSON. A reply outside 2xx throws.
     */
    public static String request(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return read(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The whole stream as UTF-8 text.
     */
    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The same request off the main thread; the answer comes back on the main thread.
     */
    public static void requestAsync(final String url, final String body, final Callback callback) {
        new Thread(() -> {
            try {
                final String response = request(url, body);
                CGMainThreadUtils.runOnUiThread(() -> callback.onResponse(response));
            } catch (final Exception e) {
                CGMainThreadUtils.runOnUiThread(() -> callback.onFailure(e));
            }
        }).start();
    }
}
