/*
 * Declares the keyed bitmap store that ImageLoadTask writes results into, under the request URL.
 */
package com.igaworks.image.cache;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Bitmaps by key; MemoryBitmapCache keeps them in memory.
 */
public interface ImageCache {
    void put(String key, Bitmap value);

    void putFromFile(String key, File value);

    Bitmap get(String key);
}
