package com.igaworks.liveops.pushservice;

/**
 * Callback interface that receives a pair of String values.
 */
public interface StringPairListener {
    /**
     * Called with the result values.
     *
     * @param result first value
     * @param resultMsg second value
     */
    void onResult(String result, String resultMsg);
}
