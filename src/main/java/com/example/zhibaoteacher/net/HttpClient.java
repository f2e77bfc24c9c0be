/*
 * Holds the one shared OkHttp client and a GET helper. The helper builds a query string from a
 * parameter map, runs the call on OkHttp's worker threads and hands the result back on the main
 * thread. Responses with a status outside 200–299 go down the same failure path as network errors.
 * Callers therefore only ever see onSuccess with a body string or onFailure with an IOException. A
 * system property can make every hostname resolve to the loopback address.
 */
package com.example.zhibaoteacher.net;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClient {
    /**
     * -Dzhibaoteacher.localApi=true: the app's hosts resolve to this machine
     */
    public static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .dns(new Dns() {
                @Override
                public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                    // The property is read on every lookup, so setting it at runtime affects new
                    // connections without rebuilding the client.
                    if (Boolean.getBoolean("zhibaoteacher.localApi")) {
                        return Collections.singletonList(InetAddress.getLoopbackAddress());
                    }
                    return Dns.SYSTEM.lookup(hostname);
                }
            })
            .build();

    public static void get(Context context, String url, Map<String, Object> params, final HttpResponseHandler handler) {
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        // Each value is turned into text with String.valueOf, so a null value is sent as the text
        // "null". addQueryParameter percent-encodes both keys and values.
        for (Map.Entry<String, Object> param : params.entrySet()) {
            builder.addQueryParameter(param.getKey(), String.valueOf(param.getValue()));
        }
        final Request request = new Request.Builder().url(builder.build()).build();
        // OkHttp calls back on a background thread. Posting through a handler on the context's
        // main looper lets the handler code touch views.
        final Handler mainHandler = new Handler(context.getMainLooper());
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onFailure(request, e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // Reuses the failure path, so a 404 reaches handler.onFailure as an
                    // IOException whose message is "HTTP 404".
                    onFailure(call, new IOException("HTTP " + response.code()));
                    response.close();
                    return;
                }
                // The body is read in full on the background thread, and string() also closes it,
                // so only a String crosses to the main thread.
                final String body = response.body().string();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onSuccess(body);
                    }
                });
            }
        });
    }
}
