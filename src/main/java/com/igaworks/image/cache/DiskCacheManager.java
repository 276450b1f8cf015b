/*
 * Registers per-namespace folders under the app's cache directory through a process-wide
 * singleton. Creating and reading the singleton is guarded by the class lock, and the namespace
 * map is guarded by the instance lock.
 */
package com.igaworks.image.cache;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One folder under the app's cache directory per namespace. initialize must run before
 * getInstance; later calls keep the first context.
 */
public class DiskCacheManager {
    private static DiskCacheManager instance;
    private final File root;
    private final Map<String, File> caches = new HashMap<String, File>();

    private DiskCacheManager(Context context) {
        // Only the cache directory is kept, not the context.
        root = context.getCacheDir();
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new DiskCacheManager(context);
        }
    }

    public static synchronized DiskCacheManager getInstance() {
        // Null until initialize has run.
        return instance;
    }

    public synchronized boolean hasCache(String namespace) {
        return caches.containsKey(namespace);
    }

    /**
     * Creates the folder and any missing parents, then records it. A second call for the same
     * namespace records the same folder again.
     */
    public synchronized void createCache(String namespace, int size) {
        File dir = new File(root, namespace);
        dir.mkdirs();
        caches.put(namespace, dir);
    }
}
