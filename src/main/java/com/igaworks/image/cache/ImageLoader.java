/*
 * Shows images in ImageViews from a per-namespace bitmap cache, or else loads them from a file.
 * The constructor makes sure a disk cache and a memory cache exist for the namespace, each with
 * size 100, and keeps the memory cache. load serves a cache hit at once. On a miss, prepareLoad
 * claims the view, shows the placeholder and hands off to downloadImage. downloadImage hashes the
 * URL into a file path, stores the ImageRequestTag on the view and posts an ImageLoadTask to the
 * main thread. The tag on the view is the state shared between calls: claimView reads it to skip a
 * repeat request for the same URL and to cancel a pending request for a different URL.
 */
package com.igaworks.image.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.igaworks.liveops.util.LiveOpsLogger;

import java.io.File;
import java.util.concurrent.Callable;

public class ImageLoader {

    /**
     * Memory cache for this loader's namespace. The disk cache is created here but not kept in a
     * field.
     */
    private ImageCache cache;

    public ImageLoader(Context context, String namespace) {

        try {

            // Each cache is created only when missing, so a second loader with the same namespace
            // reuses the existing caches.
            DiskCacheManager.initialize(context);
            if(!DiskCacheManager.getInstance().hasCache(namespace)){
                DiskCacheManager.getInstance().createCache(namespace, 100);
            }

            if(!MemoryCacheManager.getInstance().hasCache(namespace)){
                MemoryCacheManager.getInstance().createCache(namespace, 100);
            }

            cache = MemoryCacheManager.getInstance().getCache(namespace);

        } catch (Exception e) {
            // A failure here is only logged and leaves cache unset. load's own catch then absorbs
            // the failure on every call.
            LiveOpsLogger.log(context, "ACME_QA", e.toString(), 0);
        }

    }

    public void load(String imageUrl, ImageView imageView, Drawable placeholderDrawable, FrameLayout frameLayout, ImageRequestTag imageRequestTag) {
        try {
            Bitmap bitmap = cache.get(imageUrl);
            if (bitmap == null) {
                prepareLoad(imageUrl, imageView, placeholderDrawable, frameLayout, imageRequestTag);
            } else {
                // On a hit the request tag is told first. claimView then cancels any pending
                // request for another URL, so that request cannot later replace this bitmap. Its
                // return value does not matter here.
                imageRequestTag.onBitmapLoaded(bitmap);
                claimView(imageUrl, imageView);
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void prepareLoad(String imageUrl, ImageView imageView, Drawable placeholderDrawable, FrameLayout frameLayout, final ImageRequestTag imageRequestTag) {
        try {
            // A view already waiting for this URL keeps its request, and no second download or
            // placeholder is started.
            boolean claimed = claimView(imageUrl, imageView);
            if (!claimed) {
                return;
            }
            if (imageView != null && placeholderDrawable != null) {
                imageView.setImageDrawable(placeholderDrawable);
            }
            // The placeholder stays until the posted task delivers the bitmap through the request
            // tag.
            downloadImage(imageUrl, imageView, frameLayout, imageRequestTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the view is already waiting for this same URL, so a duplicate download is
     * not started. A pending request for another URL is marked canceled so the reused view does
     * not get it; a canceled request is no longer waiting. A null view is always claimable.
     */
    private boolean claimView(String url, ImageView imageView) {
        try {
            if (imageView != null) {
                ImageRequestTag oldTag = (ImageRequestTag) imageView.getTag();

                if (oldTag == null) {
                    return true;
                }

                if (oldTag.matchesUrl(url) && !oldTag.isCanceled()) {
                    return false;
                }

                oldTag.setCanceled(true);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void downloadImage(String imageUrl, final ImageView imageView, final FrameLayout frameLayout, final ImageRequestTag imageRequestTag) {

        try {
            File cacheFile = getCacheFile(imageUrl);
            // With no file path, nothing is posted and the request tag is never notified.
            if(cacheFile == null){
                return;
            }

            final Callable<Bitmap> loader = new BitmapFileLoader(imageUrl, cacheFile);

            // The tag is set before the task is posted, so a load for the same URL made in the
            // meantime sees it in claimView and returns early.
            if (imageView != null)
                imageView.setTag(imageRequestTag);

            // The task is always built and executed on the main looper, whatever thread called
            // load.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ImageLoadTask<Bitmap> ilt = new ImageLoadTask<Bitmap>();
                        ilt.setCallable(loader);
                        ilt.setRequestTag(imageRequestTag);
                        ilt.execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private File getCacheFile(String imageUrl) {
        try {
            // The image files share one folder under external storage, which is created on first
            // use.
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/igaw/");

            if (!dir.exists()) {
                dir.mkdirs();
            }

            // The name is a hash of the URL, so the same URL maps to the same file on every call.
            File file = new File(dir, FileNameHasher.hash(imageUrl));
            return file;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
