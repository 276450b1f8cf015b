package com.igaworks.liveops.pushservice;

/**
 * Simple callback interface that receives a boolean result.
 */
public interface BooleanCallback {
    /**
     * Called with the result.
     *
     * @param success the boolean result
     */
    void onResult(boolean success);
}
