package com.igaworks.core;

import android.content.Context;

/**
 * Stand-in for the common SDK's device info: the advertising id, handed to the callback (null
 * without Google Play Services), and the device key (puid), one per install.
 */
public class DeviceManager {
    private static DeviceManager instance;

    public static synchronized DeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    public void requestAdInfo(Context context, AdIdClient.Callback callback) {
        String id = AdIdClient.getAdvertisingId(context);
        callback.onAdInfo(id == null ? null : new AdIdClient.AdInfo(id));
    }

    public String getDeviceKey(Context context) {
        return AdIdClient.installId(context, "device_key");
    }
}
