/*
 * Implements ImageCache as an in-memory LruCache of bitmaps keyed by string. LruCache is not given
 * a sizeOf override here, so the size counts entries: a size of 100 holds 100 bitmaps and evicts
 * the least recently used one after that. putFromFile decodes a file only when the key is not yet
 * cached.
 */
package com.igaworks.image.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;

public class MemoryBitmapCache implements ImageCache {

    private LruCache<String, Bitmap> lruCache;

    public MemoryBitmapCache(int size) {
        lruCache = new LruCache<String, Bitmap>(size);
    }

    @Override
    public void put(String key, Bitmap value) {
        // LruCache rejects null keys and values by throwing, so a null bitmap is dropped quietly
        // before that can happen.
        if (value == null) {
            return;
        }
        try {
            lruCache.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void putFromFile(String key, File value) {
        if (value == null) {
            return;
        }
        try {
            if (!value.exists()) {
                return;
            }
            if (key == null) {
                return;
            }
            Bitmap cachedImage = lruCache.get(key);
            // An existing entry wins, which avoids decoding the same file again.
            if (cachedImage != null) {
                return;
            }
            Bitmap decodedBmImage = BitmapFactory.decodeFile(value.getAbsolutePath());
            // BitmapFactory returns null for a file it cannot decode, and nothing is stored in
            // that case.
            if (decodedBmImage == null) {
                return;
            }
            lruCache.put(key, decodedBmImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Bitmap get(String key) {
        // LruCache.get throws on a null key, so null is answered as a miss.
        if (key == null) {
            return null;
        }
        return lruCache.get(key);
    }
}
