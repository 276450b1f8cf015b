/*
 * Sets up the Robolectric application the way a host app would, and supplies the test servers.
 * integrate edits the shadow package manager in place, so tests call it before touching the
 * library and may call it again to add Play Services. imageUrl starts one lazily created HTTP
 * server per JVM and counts requests by path. waitFor drains the main looper between checks, so
 * results posted from background threads get delivered on the test thread.
 */
package com.igaworks.liveops;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Does the integrating app's part for the tests: the app key meta-data, a launcher activity,
 * Google Play Services on the device, and the stand-in backend.
 */
public class TestApp {
    /**
     * Stored as the igaworks_app_key meta-data. ResumeTest expects it back as the ak field.
     */
    public static final String APP_KEY = "123456789";
    /**
     * Registered with a MAIN/LAUNCHER filter below. The notification and deep-link tests expect
     * intents aimed at it.
     */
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
        // The whole meta-data bundle is replaced. The label and icon set here are what the
        // notification tests expect as title and small icon.
        ApplicationInfo info = pm.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData = metaData;
        info.nonLocalizedLabel = "Example App";
        info.icon = android.R.drawable.sym_def_app_icon;
        // addActivityIfNotPresent keeps a repeated integrate call from adding the launcher twice.
        pm.addActivityIfNotPresent(LAUNCHER);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(LAUNCHER, filter);
        // Only adds the package, so integrate(false) after integrate(true) leaves it installed.
        if (playServices) {
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            pm.installPackage(gms);
        }
        return app;
    }

    /** The push service as the common SDK holds it: its session and user listener. */
    public static GcmPushService sdk() {
        // The cast throws ClassCastException if the controller is any other implementation.
        return (GcmPushService) LiveOpsController.getInstance();
    }

    /** An activity in the foreground during a session, with the permissions the popups check. */
    public static Activity sessionActivity(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sdk().onStartSession(app, null, false);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    public static BackendServer backend() throws Exception {
        return BackendServer.start();
    }

    /**
     * Shared by every test in the JVM and started on first use.
     */
    private static HttpServer images;
    public static final Map<String, Integer> imageHits = new ConcurrentHashMap<String, Integer>();

    /**
     * An http URL on this machine that serves a PNG, or 404 for a path under /missing. Under /slow
     * it sends half the PNG, waits half a second, then the rest; requests are answered at once.
     */
    public static synchronized String imageUrl(String path) throws Exception {
        if (images == null) {
            InputStream in = TestApp.class.getClassLoader().getResourceAsStream("com/igaworks/liveops/res/btn_long_normal.png");
            final byte[] png = in.readAllBytes();
            in.close();
            images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            images.createContext("/", exchange -> {
                String requested = exchange.getRequestURI().getPath();
                // merge stores 1 for a new path and adds 1 otherwise, and ConcurrentHashMap keeps
                // this atomic across handler threads.
                imageHits.merge(requested, 1, Integer::sum);
                boolean missing = requested.startsWith("/missing");
                // A length of -1 tells HttpServer there is no body. Otherwise the exact PNG length
                // is announced up front.
                exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : png.length);
                if (!missing) {
                    // For a 1000-byte PNG under /slow, 500 bytes go out, then a 500 ms pause, then
                    // the other 500. On other paths the first write sends everything, and the
                    // second writes zero bytes.
                    int half = requested.startsWith("/slow") ? png.length / 2 : png.length;
                    exchange.getResponseBody().write(png, 0, half);
                    exchange.getResponseBody().flush();
                    try {
                        Thread.sleep(half < png.length ? 500 : 0);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and still sends the rest of the image.
                        Thread.currentThread().interrupt();
                    }
                    exchange.getResponseBody().write(png, half, png.length - half);
                }
                exchange.close();
            });
            // Without an executor, HttpServer runs handlers on its single dispatcher thread, so
            // one /slow sleep would hold back every other request.
            images.setExecutor(Executors.newCachedThreadPool());
            images.start();
        }
        // Binding to port 0 lets the system pick a free port, which is read back here.
        return "http://127.0.0.1:" + images.getAddress().getPort() + path;
    }

    /** Runs the main looper until the condition holds, for at most the timeout. */
    public static boolean waitFor(long timeoutMillis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Runs tasks posted to the main looper, such as ImageLoadTask deliveries, on this
            // thread before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            // Checked after the condition, so even a zero timeout evaluates the condition once.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
