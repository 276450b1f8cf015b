package com.igaworks.liveops.pushservice;

import android.content.Context;

import java.util.concurrent.Executors;

import com.igaworks.SdkExecutor;
import com.igaworks.common.PlatformRegistry;
import com.igaworks.interfaces.PlatformService;

/**
 * Static entry point for the LiveOps push service.
 * Holds the shared push API instance and forwards calls to it.
 */
public class LiveOpsController {
    /**
     * Package-visible shared instance, first created and registered when the class loads.
     */
    static LiveOpsPushApi instance;

    static {
        // Runs at class load. The cast requires the service to implement PlatformService, or
        // loading this class fails.
        if (instance == null) {
            instance = new GcmPushService();
        }
        PlatformRegistry.register("LiveOps", (PlatformService) instance);
    }

    /**
     * Get LiveOpsPushApi Instance.
     * Also restarts the shared single-thread executor if it is missing or shut down.
     *
     * @return LiveOpsPushApi
     */
    public static LiveOpsPushApi getInstance() {

        // A replacement is created only if the field was set to null elsewhere in the package. It
        // is not registered again.
        if (instance == null) {
            instance = new GcmPushService();
        }

        // A shut-down executor rejects new tasks, so every call through getInstance first ensures
        // a live single-thread executor.
        if (SdkExecutor.executor == null
                || SdkExecutor.executor.isShutdown())
            SdkExecutor.executor = Executors
                    .newSingleThreadExecutor();
        return instance;
    }

    /**
     * Initialize the Push Service.
     *
     * @param context application context
     */
    public static void initialize(Context context) {
        getInstance().registerPush(context);
    }

    /**
     * Shutdown the Push Service.
     *
     * @param context application context
     */
    public static void shutdown(final Context context) {
        getInstance().onResume(context);
    }

    /**
     * Configure the Push Service.
     *
     * @param context      application context
     * @param toEnable     whether push is to be enabled
     * @param callback     callback invoked with the result
     */
    public static void configure(final Context context, boolean toEnable, BooleanCallback callback) {
        getInstance().enableService(context, toEnable, callback);
    }

}
