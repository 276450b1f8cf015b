/*
 * Performs one JSON POST on its own thread and reports the outcome to a ResponseListener, either
 * posted to the main looper or called directly on this thread. The connection uses 15-second
 * connect and read timeouts and does not follow redirects. For https URLs it uses a hostname
 * verifier and a TLS socket factory that are cached in static fields shared by all instances. Only
 * the body of an HTTP 200 response is read; any other status, an empty body or an exception
 * reaches the listener as a null result with an exception. The connection is disconnected in the
 * finally block once run ends.
 */
package com.igaworks.liveops.tracking;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.igaworks.liveops.util.LiveOpsLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class HttpPostThread extends Thread {
    private String url = "";
    /**
     * Read by the Runnable posted to the main thread; it is assigned before posting and not
     * changed afterwards.
     */
    private String response = "";
    private String body;
    private ResponseListener callback;
    private Context context;
    private boolean postToMainThread = true;
    /**
     * Opened in run() and disconnected in its finally block.
     */
    private HttpURLConnection connection;

    /**
     * Equivalent to the five-argument constructor with postToMainThread set to true.
     */
    @Deprecated
    public HttpPostThread(Context context, String url, String body, ResponseListener callback) {
        this.url = url;
        this.body = body;
        this.callback = callback;
        this.context = context;
        this.postToMainThread = true;
    }

    public HttpPostThread(Context context, String url, String body, ResponseListener callback, boolean postToMainThread) {
        this.url = url;
        this.body = body;
        this.callback = callback;
        this.context = context;
        this.postToMainThread = postToMainThread;
    }

    @Override
    public void run() {
        try {
            // Built in every case, even when postToMainThread is false, so the context must be
            // non-null for the request to proceed.
            Handler handler = new Handler(context.getMainLooper());

            URL aUrl = new URL(url);
            connection = (HttpURLConnection) aUrl.openConnection();

            // The cast is valid only for https URLs, hence the scheme check. A null socket factory
            // would make setSSLSocketFactory throw, which sends the request to the error path.
            if (url.startsWith("https")) {
                ((HttpsURLConnection) connection).setHostnameVerifier(getHostnameVerifier());
                ((HttpsURLConnection) connection).setSSLSocketFactory(getSocketFactory());
            }

            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Redirects are not followed, so a 3xx status ends as a non-200 code and follows the
            // empty-response path.
            connection.setInstanceFollowRedirects(false);

            configureKeepAlive();

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));

            // The body is written as UTF-8 to match the charset declared in Content-Type.
            writer.write(body);

            writer.flush();
            writer.close();
            os.close();
            
            String ret = "";
			// getResponseCode sends the request and blocks until a status arrives or a timeout
			// expires.
			int responseCode = connection.getResponseCode();

			if(responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String line;
				// Lines are joined without separators, so a multi-line body arrives as a single
				// line.
				while( (line = br.readLine()) != null){
					ret = ret + line;
				}
				br.close();
			} else {
				// A non-200 status leaves ret empty. That routes to the branch below with a
				// generic exception, so the listener never sees the status code.
				ret = "";
				LiveOpsLogger.log(context, "LiveOps", "HttpUrlConnectionForLiveOpsHTTP POST >> responseCode: " + responseCode, 0, false);
			}
			
			response = ret; 
            
            // An empty body, whether from a non-200 status or from a 200 with no content, is
            // treated as a failure.
            if (response != null && !response.equals("")) {
                try {
                    if(postToMainThread)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(response, null);
                            }
                        });
                    else
                        callback.onResult(response, null);
                } catch (Exception ex) {
                    // An exception thrown by a direct callback is caught here, so it does not
                    // reach the outer catch and the listener is not called a second time.
                    ex.printStackTrace();
                    Log.e("LiveOps", "Internal Handler.post Error:" + ex.getMessage());
                }

            } else {
                final Exception ex = new Exception("LiveOpsHTTPSThread Response >> httpEntity == null");
                try {
                    if(postToMainThread) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(null, ex);
                            }
                        });
                    } else {
                        callback.onResult(null, ex);
                    }
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                    Log.e("LiveOps", "Internal Handler.post Error:" + ex1.getMessage());
                }

                Log.e("LiveOps", "LiveOpsHTTPSThread Response >> httpEntity == null");
            }

        } catch (final Exception e) {
            // A new Handler is needed because the one built in the try is out of scope here, and
            // run() may have failed before creating it.
            final Handler handler = new Handler(context.getMainLooper());
            if(postToMainThread) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(null, e);
                    }
                });
            } else {
                callback.onResult(null, e);
            }

            Log.e("LiveOps", "LiveOpsHTTPSThread Exception : " + e.getMessage());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Build.VERSION.SDK holds the API level as text. Below level 8, keep-alive is turned off
     * process-wide through the system property, which affects every later HttpURLConnection.
     */
    private void configureKeepAlive() {
        if (Integer.parseInt(Build.VERSION.SDK) < 8)
            System.setProperty("http.keepAlive", "false");
    }

    private static HostnameVerifier hostnameVerifier = null;

    /**
     * Fetches the platform default verifier once and then reuses it from the static field.
     */
    private HostnameVerifier getHostnameVerifier() {
        if (hostnameVerifier == null) {
            hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        }
        return hostnameVerifier;
    }

    private static SSLSocketFactory socketFactory = null;

    private static SSLSocketFactory getSocketFactory() {
        // Built once per process. If initialisation fails, the field stays null and the next call
        // tries again.
        if (socketFactory == null) {
            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                // default trust managers validate the server's certificate chain
                sc.init(null, null, new SecureRandom());

                socketFactory = sc.getSocketFactory();
            } catch (GeneralSecurityException gse) {
                Log.e("LiveOps", "SSL Error: " + gse.getMessage());
            }
        }
        return socketFactory;
    }
}
