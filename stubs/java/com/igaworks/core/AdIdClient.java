package com.igaworks.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.UUID;

/**
 * Stand-in for the device's advertising id service: one id kept per install, given only while
 * the Google Play Services package is installed.
 */
public class AdIdClient {

    public interface Callback {
        void onAdInfo(AdInfo adInfo);
    }

    public static class AdInfo {
        private final String id;

        public AdInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * The install's advertising id, or null without Google Play Services.
     */
    public static String getAdvertisingId(Context context) {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            return null;
        }
        return installId(context, "advertising_id");
    }

    static synchronized String installId(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("igaw_device_ids", Context.MODE_PRIVATE);
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(key, id).commit();
        }
        return id;
    }
}
