/*
 * Checks that a notification takes its small icon, large icon and accent colour from the values
 * written to the Igaworks_Liveops_Common_SharePrefs preferences.
 */
package com.igaworks.liveops.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.app.Notification;

import com.igaworks.liveops.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationPrefsTest {

    @Test
    public void iconLargeIconAndColourComeFromThePrefs() {
        Application app = TestApp.integrate(false);
        // Mode 0 is MODE_PRIVATE. commit writes synchronously, so the values are in place before
        // the notification is built.
        app.getSharedPreferences("Igaworks_Liveops_Common_SharePrefs", 0).edit()
                .putString("noti_ic_name", "noti_icon")
                .putString("large_noti_ic_name", "large.png")
                .putInt("IconBackgroundColor", 0xFF00796B).commit();

        NotificationHelper.showNotification(app, "hi", 3);

        Notification n = NotificationTest.posted(app, 3);
        // The small icon is given by resource name and resolved as a drawable in the app's
        // package.
        assertEquals(app.getResources().getIdentifier("noti_icon", "drawable", app.getPackageName()), n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        assertEquals(0xFF00796B, n.color);
    }
}
