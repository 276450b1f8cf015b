/*
 * Holds what a load needs at delivery time, plus a cancel flag that ImageLoadTask reads on the
 * main thread before caching or delivering anything.
 */
package com.igaworks.image.cache;

import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * One image request: its URL, the view it is for, the cache the result goes into. A request that
 * a newer one for the same view replaces is canceled and gets no result. Override
 * onBitmapLoaded to receive the bitmap (null when the load failed).
 */
public class ImageRequestTag {
    private final String url;
    private final ImageView view;
    private final ImageCache cache;
    /**
     * volatile because it may be set on one thread and read on the main looper.
     */
    private volatile boolean canceled;

    public ImageRequestTag(String url, ImageView view, ImageCache cache, FrameLayout frame) {
        this.url = url;
        this.view = view;
        this.cache = cache;
    }

    public boolean matchesUrl(String url) {
        // False for a tag whose URL is null, even when compared against null.
        return this.url != null && this.url.equals(url);
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public String getUrl() {
        return url;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public ImageCache getCache() {
        return cache;
    }

    public void onBitmapLoaded(Bitmap image) {
        // A null bitmap leaves whatever the view already shows.
        if (view != null && image != null) {
            view.setImageBitmap(image);
        }
    }
}
