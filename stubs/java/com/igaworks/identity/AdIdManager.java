package com.igaworks.identity;

import android.content.Context;

import com.igaworks.core.AdIdClient;

/**
 * Stand-in for the common SDK's synchronous advertising id lookup: "" while none is available.
 */
public class AdIdManager {
    private static AdIdManager instance;

    public static synchronized AdIdManager getInstance() {
        if (instance == null) {
            instance = new AdIdManager();
        }
        return instance;
    }

    public String getAdId(Context context) {
        String id = AdIdClient.getAdvertisingId(context);
        return id == null ? "" : id;
    }
}
