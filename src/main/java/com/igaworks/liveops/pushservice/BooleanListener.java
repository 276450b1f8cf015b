package com.igaworks.liveops.pushservice;

/**
 * Callback interface that receives a boolean result.
 */
public interface BooleanListener {
    /**
     * Called with the result.
     *
     * @param result the boolean result
     */
    void onResult(boolean result);
}
