/*
 * Keeps a lazily created, process-wide map from namespace to MemoryBitmapCache. Every access is
 * synchronized on the one instance.
 */
package com.igaworks.image.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * One in-memory bitmap cache per namespace, shared by the process.
 */
public class MemoryCacheManager {
    private static MemoryCacheManager instance;
    private final Map<String, ImageCache> caches = new HashMap<String, ImageCache>();

    public static synchronized MemoryCacheManager getInstance() {
        if (instance == null) {
            instance = new MemoryCacheManager();
        }
        return instance;
    }

    public synchronized boolean hasCache(String namespace) {
        return caches.containsKey(namespace);
    }

    public synchronized void createCache(String namespace, int size) {
        // Replaces any cache already held under that namespace, so a caller that wants to keep
        // cached bitmaps checks hasCache first.
        caches.put(namespace, new MemoryBitmapCache(size));
    }

    public synchronized ImageCache getCache(String namespace) {
        // Null for a namespace that was never created.
        return caches.get(namespace);
    }
}
