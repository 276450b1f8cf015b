package com.igaworks.net;

import android.content.Context;
import android.net.Uri;

import com.igaworks.listener.ResponseCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Stand-in for the common SDK's request thread: POSTs a form (from a map) or a JSON string to the
 * URL and hands the answer's body to the callback on this thread, or null when the request fails
 * or the status is not 200. The type and the two flags are the SDK's options; this stand-in sends
 * every request the same way.
 */
public class HttpRequestThread extends Thread {
    private final String url;
    private final String body;
    private final String contentType;
    private final ResponseCallback callback;

    public HttpRequestThread(Context context, int requestType, String url, Map<String, String> params,
                             ResponseCallback callback, boolean isEncode, boolean isRetry) {
        Uri.Builder form = new Uri.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            form.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        this.url = url;
        this.body = form.build().getEncodedQuery();
        this.contentType = "application/x-www-form-urlencoded; charset=utf-8";
        this.callback = callback;
    }

    public HttpRequestThread(Context context, int requestType, String url, String json,
                             ResponseCallback callback, boolean isEncode, boolean isRetry) {
        this.url = url;
        this.body = json;
        this.contentType = "application/json; charset=utf-8";
        this.callback = callback;
    }

    @Override
    public void run() {
        String response = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream out = connection.getOutputStream();
            out.write((body == null ? "" : body).getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
                response = bytes.toString("UTF-8");
            }
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (callback != null) {
            callback.onResponse(response);
        }
    }
}
