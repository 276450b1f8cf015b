/*
 * Posts notifications through NotificationHelper's three shapes (plain, big text and big picture)
 * and reads them back by id from the shadow NotificationManager. Title defaults, HTML stripping,
 * the tap intent and the fallbacks for empty arguments are checked against what TestApp.integrate
 * set up.
 */
package com.igaworks.liveops.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.igaworks.liveops.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Package-private so NotificationPrefsTest can reuse it.
     */
    static Notification posted(Application app, int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    @Test
    public void plainNotificationOpensTheLauncherAndReplacesItsId() {
        Application app = TestApp.integrate(false);
        NotificationHelper.showNotification(app, "first", 7);
        // The same id again, so the second notification replaces the first, and the size check
        // below expects one.
        NotificationHelper.showNotification(app, "hello <b>you</b>", 7);

        Notification n = posted(app, 7);
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).size());
        assertEquals("Example App", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The markup is parsed as HTML, so the text keeps only "hello you".
        assertEquals("hello you", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(android.R.drawable.sym_def_app_icon, n.getSmallIcon().getResId());
        // getSavedIntent reads the Intent the PendingIntent was built from.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(TestApp.LAUNCHER, open.getComponent());
        // Compared with equals, so no other flag may be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, open.getFlags());
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
    }

    @Test
    public void bigTextNotificationCarriesTitleTextAndSummary() {
        Application app = TestApp.integrate(false);
        // The arguments are message, big title, big text, summary and id. An empty big title falls
        // back to the app label, and an empty summary adds no summary extra.
        NotificationHelper.showNotification(app, "short", "", "the whole text", "", 8);
        Bundle extras = posted(app, 8).extras;
        assertEquals("the whole text", extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Example App", extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertFalse(extras.containsKey(Notification.EXTRA_SUMMARY_TEXT));

        NotificationHelper.showNotification(app, "short", "Big", "the whole text", "sum", 9);
        extras = posted(app, 9).extras;
        assertEquals("Big", extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertEquals("sum", extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    }

    @Test
    public void bigPictureNotificationFallsBackToTheMessageForItsSummary() {
        Application app = TestApp.integrate(false);
        Bitmap picture = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        // With an empty summary, the message itself becomes the summary.
        NotificationHelper.showNotification(app, "look", picture, "Pic", "", 10);
        Bundle extras = posted(app, 10).extras;
        assertNotNull(extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals("Pic", extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertEquals("look", extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    }
}
