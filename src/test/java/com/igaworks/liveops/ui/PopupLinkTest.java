/*
 * Checks that tapping the land button of a type-1 image popup opens a tracking link carrying the
 * app key, click key, ad id, user id and a conversion flag. After the first conversion is
 * recorded, the flag turns false. land is shared with PopupDeepLinkTest: it clicks the button,
 * idles the main looper and returns the next started intent.
 */
package com.igaworks.liveops.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.igaworks.identity.AdIdManager;
import com.igaworks.liveops.TestApp;
import com.igaworks.liveops.storage.PopupHistoryStore;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupLinkTest {

    static Intent land(Activity activity, NoticePopupView view) {
        view.landButton.performClick();
        // Idles the main looper for 500 ms of virtual time so work posted with a delay runs before
        // the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void urlLinkOpensTheTrackingLinkAndMarksTheConversion() throws Exception {
        final Application app = TestApp.integrate(true);
        Activity activity = TestApp.sessionActivity(app);
        // The userId stored in this preferences file comes back as usn, and the space checks that
        // the query value decodes to "a b".
        app.getSharedPreferences("persistantDemoForTracking", 0).edit().putString("userId", "a b").commit();
        PopupManager.showPopup(activity, 0, "space", PopupImageTest.imagePopup("l1", 1), null);
        final NoticePopupView view = PopupManager.dialog.popupView;
        // The campaign history row must exist before landing, since the conversion count is read
        // from it afterwards.
        assertTrue(TestApp.waitFor(10000, () -> PopupHistoryStore.getInstance(app).getCampaignHistory("space", "l1") != null));

        Uri link = land(activity, view).getData();
        assertEquals("https://links.example/v1/referrallink/noticelink", link.getScheme() + "://" + link.getHost() + link.getPath());
        assertEquals(TestApp.APP_KEY, link.getQueryParameter("ak"));
        assertEquals("ck-l1", link.getQueryParameter("ck"));
        assertEquals(AdIdManager.getInstance().getAdId(app), link.getQueryParameter("agreement_key"));
        assertEquals("a b", link.getQueryParameter("usn"));
        assertEquals("true", link.getQueryParameter("doConversion"));

        // The first land raises doConversionTrue to 1, so the second land on the same view sends
        // doConversion "false".
        assertTrue(TestApp.waitFor(5000, () -> PopupHistoryStore.getInstance(app).getCampaignHistory("space", "l1").getDoConversionTrue() == 1));
        assertEquals("false", land(activity, view).getData().getQueryParameter("doConversion"));
    }
}
