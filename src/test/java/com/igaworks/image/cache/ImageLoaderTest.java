/*
 * Drives ImageLoader against TestApp's local image server and observes every delivery through tags
 * that record each bitmap they receive. The first test covers a download made once for two
 * requests, the disk file named by FileNameHasher, a repeat served from memory, a 404, and
 * switching one view between URLs. The second test overlaps two downloads of one URL.
 */
package com.igaworks.image.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ImageView;

import com.igaworks.liveops.TestApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    /**
     * JUnit makes a new instance per test, so the list starts empty in each test. Null deliveries
     * are recorded too.
     */
    private final List<Bitmap> loaded = new ArrayList<Bitmap>();

    private ImageRequestTag tag(String url, ImageView view) {
        // The "test" cache is looked up in MemoryCacheManager each time a tag is made. The super
        // call keeps the view update.
        return new ImageRequestTag(url, view, MemoryCacheManager.getInstance().getCache("test"), null) {
            @Override
            public void onBitmapLoaded(Bitmap image) {
                loaded.add(image);
                super.onBitmapLoaded(image);
            }
        };
    }

    @Test
    public void loadDownloadsOnceCachesAndHandsTheBitmapOn() throws Exception {
        Application app = TestApp.integrate(false);
        ImageLoader loader = new ImageLoader(app, "test");
        String url = TestApp.imageUrl("/banner.png");
        ImageView view = new ImageView(app);

        loader.load(url, view, null, null, tag(url, view));
        // A second request for the same URL and view while the first is still running. The hit
        // count below expects a single download.
        loader.load(url, view, null, null, tag(url, view));
        assertTrue(TestApp.waitFor(10000, () -> loaded.size() == 1));
        assertNotNull(loaded.get(0));
        assertNotNull(view.getDrawable());
        assertEquals(1, (int) TestApp.imageHits.get("/banner.png"));
        // The downloaded file lives under external storage in igaw, named by the URL's MD5.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "igaw/" + FileNameHasher.hash(url)).exists());

        loader.load(url, null, null, null, tag(url, null));
        // Checked with no wait, so the cached bitmap is expected to be delivered during load
        // itself, as the very same object.
        assertEquals(2, loaded.size());
        assertSame(loaded.get(0), loaded.get(1));
        assertSame(loaded.get(0), MemoryCacheManager.getInstance().getCache("test").get(url));

        String missing = TestApp.imageUrl("/missing.png");
        loader.load(missing, new ImageView(app), null, null, tag(missing, null));
        assertTrue(TestApp.waitFor(10000, () -> loaded.size() == 3));
        // A 404 delivers null and leaves no memory entry.
        assertNull(loaded.get(2));
        assertNull(MemoryCacheManager.getInstance().getCache("test").get(missing));

        String other = TestApp.imageUrl("/other.png");
        // Three loads into one view without waiting. The test expects five deliveries in all, with
        // a bitmap in the fifth.
        loader.load(other, view, null, null, tag(other, view));
        loader.load(url, view, null, null, tag(url, view));
        loader.load(other, view, null, null, tag(other, view));
        assertTrue(TestApp.waitFor(10000, () -> loaded.size() == 5));
        assertNotNull(loaded.get(4));
    }

    @Test
    public void twoLoadsOfOneUrlInFlightAtOnceBothGetTheBitmap() throws Exception {
        Application app = TestApp.integrate(false);
        ImageLoader loader = new ImageLoader(app, "test");
        String url = TestApp.imageUrl("/slow/banner.png");

        // /slow keeps the first download open for half a second, so the second load starts while
        // the first is still in flight.
        loader.load(url, null, null, null, tag(url, null));
        loader.load(url, null, null, null, tag(url, null));
        assertTrue(TestApp.waitFor(10000, () -> loaded.size() == 2));
        assertNotNull(loaded.get(0));
        assertNotNull(loaded.get(1));
    }
}
