/*
 * Checks how the tap-handling activity turns its two extras into the activity it starts next, and
 * that it finishes itself at once.
 */
package com.igaworks.liveops.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.igaworks.liveops.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushMessageLauncherActivityTest {

    /**
     * Creates the activity with both extras, requires it to be finishing after onCreate, and
     * returns the intent it started.
     */
    private static Intent route(String url, String deepLink) {
        Intent tap = new Intent(TestApp.integrate(false), PushMessageLauncherActivity.class)
                .putExtra("com.igaworks.liveops.deepLinkUrl", url)
                .putExtra("com.igaworks.liveops.deepLink", deepLink);
        Activity activity = Robolectric.buildActivity(PushMessageLauncherActivity.class, tap).create().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void urlsOpenAsViewIntents() {
        Intent web = route("https://example.org/sale", null);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.org/sale", web.getDataString());
        // An https URL opens as a plain VIEW with no BROWSABLE category.
        assertFalse(web.hasCategory(Intent.CATEGORY_BROWSABLE));

        // A custom-scheme URL opens as BROWSABLE. When a deep link is also present, the URL still
        // wins.
        Intent scheme = route("myapp://shop/1", "{\"a\":1}");
        assertEquals("myapp://shop/1", scheme.getDataString());
        assertTrue(scheme.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void deepLinksGoToTheLauncherOrOpenAsAScheme() {
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Empty strings count as no link, so the launcher is brought up with clear-top and
        // single-top.
        Intent empty = route("", "");
        assertEquals(TestApp.LAUNCHER, empty.getComponent());
        assertEquals(flags, empty.getFlags());

        Intent json = route(null, "{\"item\":5}");
        assertEquals(TestApp.LAUNCHER, json.getComponent());
        // A JSON deep link is passed on to the launcher under the same extra name.
        assertEquals("{\"item\":5}", json.getStringExtra("com.igaworks.liveops.deepLink"));
        assertEquals(flags, json.getFlags());

        // A deep link that looks like a URL is opened as a view instead.
        Intent scheme = route(null, "myapp://item/5");
        assertEquals(Intent.ACTION_VIEW, scheme.getAction());
        assertEquals("myapp://item/5", scheme.getDataString());
        assertTrue(scheme.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
}
