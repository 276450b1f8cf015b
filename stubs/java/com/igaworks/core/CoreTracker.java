package com.igaworks.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Stand-in for the common SDK's tracker: gives the app key from the app's meta-data,
 * adbrix_app_key before igaworks_app_key, or "" when neither is there.
 */
public class CoreTracker {
    private static CoreTracker instance;
    private final Context context;

    private CoreTracker(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized CoreTracker getInstance(Context context) {
        if (instance == null) {
            instance = new CoreTracker(context);
        }
        return instance;
    }

    public String getAppKey() {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                Object key = ai.metaData.containsKey("adbrix_app_key") ? ai.metaData.get("adbrix_app_key") : ai.metaData.get("igaworks_app_key");
                if (key != null) {
                    return String.valueOf(key);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}
