package com.igaworks.listener;

/**
 * Stand-in for the common SDK's HTTP answer callback: the body, or null when the request failed.
 */
public interface ResponseCallback {
    void onResponse(String responseResult);
}
