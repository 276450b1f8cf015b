/*
 * Runs one load off the main thread and delivers its result back on the main looper. The setters
 * must be called before execute, which copies their values into finals first, so setter calls made
 * later do not change a load already running. Cancellation is checked only on the main thread,
 * just before the result is cached and handed to the tag.
 */
package com.igaworks.image.cache;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Runs the callable on its own thread, then on the main looper puts the bitmap in the tag's cache
 * and hands it to the tag, unless the tag was canceled meanwhile. A callable that throws hands
 * null.
 */
public class ImageLoadTask<T> {
    private Callable<T> callable;
    private ImageRequestTag requestTag;

    public void setCallable(Callable<T> callable) {
        this.callable = callable;
    }

    public void setRequestTag(ImageRequestTag requestTag) {
        this.requestTag = requestTag;
    }

    public void execute() {
        final Callable<T> work = callable;
        final ImageRequestTag tag = requestTag;
        new Thread(new Runnable() {
            @Override
            public void run() {
                T result = null;
                try {
                    // Any exception leaves result null, and the null is then delivered like a
                    // failed load.
                    result = work.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The cast expects the callable to yield a Bitmap or null.
                final Bitmap bitmap = (Bitmap) result;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A canceled tag gets neither a cache entry nor a callback.
                        if (tag == null || tag.isCanceled()) {
                            return;
                        }
                        if (tag.getCache() != null) {
                            // put runs even when the bitmap is null, keyed by the tag's URL.
                            tag.getCache().put(tag.getUrl(), bitmap);
                        }
                        tag.onBitmapLoaded(bitmap);
                    }
                });
            }
        }).start();
    }
}
