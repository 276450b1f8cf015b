package com.igaworks.liveops;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.igaworks.backend.BackendServer;
import com.igaworks.liveops.pushservice.GcmPushService;
import com.igaworks.liveops.pushservice.LiveOpsController;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.Callable;

/**
 * Does the integrating app's part for the tests: the app key meta-data, a launcher activity,
 * Google Play Services on the device, and the stand-in backend.
 */
public class TestApp {
    public static final String APP_KEY = "123456789";
    public static final ComponentName LAUNCHER = new ComponentName("com.igaworks.liveops", "com.example.app.MainActivity");

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's part: app key, launcher activity, and Play Services unless told otherwise. */
    public static Application integrate(boolean playServices) {
        Application app = app();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        Bundle metaData = new Bundle();
        metaData.putString("igaworks_app_key", APP_KEY);
        ApplicationInfo info = pm.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData = metaData;
        info.nonLocalizedLabel = "Example App";
        info.icon = android.R.drawable.sym_def_app_icon;
        pm.addActivityIfNotPresent(LAUNCHER);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(LAUNCHER, filter);
        if (playServices) {
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            pm.installPackage(gms);
        }
        return app;
    }

    /** The push service as the common SDK holds it: its session and user listener. */
    public static GcmPushService sdk() {
        return (GcmPushService) LiveOpsController.getInstance();
    }

    public static BackendServer backend() throws Exception {
        return BackendServer.start();
    }

    /** Runs the main looper until the condition holds, for at most the timeout. */
    public static boolean waitFor(long timeoutMillis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
