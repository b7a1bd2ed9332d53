// Stand-in for Volley's RequestQueue (obfuscated com.a.a.o): runs each request over HttpURLConnection on a small
// thread pool and delivers its result or error on the main thread.
package com.a.a;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class o {
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, r -> {
        Thread thread = new Thread(r, "request-queue");
        thread.setDaemon(true);
        return thread;
    });

    /** add */
    public <T> n<T> a(n<T> request) {
        POOL.execute(() -> perform(request));
        return request;
    }

    private static <T> void perform(n<T> request) {
        p<T> response;
        try {
            response = request.a(fetch(request));
        } catch (SocketTimeoutException e) {
            response = p.a(new t(e));
        } catch (IOException e) {
            response = p.a(new i(e));
        } catch (u e) {
            response = p.a(e);
        } catch (RuntimeException e) {
            response = p.a(new u(e));
        }
        p<T> result = response;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (result.error == null) {
                request.a((Object) result.result);
            } else {
                request.deliverError(result.error);
            }
        });
    }

    private static j fetch(n<?> request) throws IOException, u {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            connection.setConnectTimeout(request.retryPolicy.timeoutMs);
            connection.setReadTimeout(request.retryPolicy.timeoutMs);
            Map<String, String> params = request.n();
            if (request.method == 1) {
                byte[] body = encode(params);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] data = in == null ? new byte[0] : in.readAllBytes();
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    headers.put(header.getKey(), String.join(", ", header.getValue()));
                }
            }
            j response = new j(status, data, headers);
            if (status < 200 || status > 299) {
                throw new s(response);
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] encode(Map<String, String> params) {
        StringBuilder body = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
            }
        }
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }
}
