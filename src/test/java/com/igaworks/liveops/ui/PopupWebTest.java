/*
 * Checks the web popup. An item with priority 7 is not shown, while one with a linkUrl loads that
 * page in the static NoticePopupView.popupWebView, has no land button and hides the "don't show
 * today" text when enabled is false. The back and forward arrows are compared bitmap by bitmap
 * with assets from LiveOpsUtils. A page-finished callback with canGoBack true switches the back
 * arrow to its normal image.
 */
package com.igaworks.liveops.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.igaworks.liveops.TestApp;
import com.igaworks.liveops.model.PopupItem;
import com.igaworks.liveops.storage.PopupHistoryStore;
import com.igaworks.liveops.util.LiveOpsUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PopupWebTest {

    /**
     * Compares the arrow's bitmap with the named asset using sameAs; a drawable that is not a
     * BitmapDrawable makes the cast throw.
     */
    private static boolean shows(ImageView arrow, String art) {
        Bitmap expected = LiveOpsUtils.loadLiveOpsAsset(arrow.getContext(), true, art);
        return ((BitmapDrawable) arrow.getDrawable()).getBitmap().sameAs(expected);
    }

    @Test
    public void webPopupLoadsItsPageAndItsArrowsFollowTheHistory() throws Exception {
        final Application app = TestApp.integrate(true);
        Activity activity = TestApp.sessionActivity(app);

        PopupManager.showPopup(activity, 0, "space", new PopupItem(new JSONObject().put("priority", 7)), null);
        // Either no dialog was created or it is not showing.
        assertTrue(PopupManager.dialog == null || !PopupManager.dialog.isShowing());

        String page = "https://links.example/notice";
        PopupManager.showPopup(activity, 0, "space", new PopupItem(new JSONObject().put("priority", 1)
                .put("linkUrl", page).put("campaignKey", "w1").put("enabled", false)), null);
        NoticePopupView view = PopupManager.dialog.popupView;
        WebView web = NoticePopupView.popupWebView;
        ShadowWebView shadow = shadowOf(web);
        assertEquals(page, shadow.getLastLoadedUrl());
        // The web layout never creates the land button, so the field stays null.
        assertNull(view.landButton);
        assertEquals(View.INVISIBLE, view.notShowTodayText.getVisibility());
        assertTrue(TestApp.waitFor(5000, () -> PopupHistoryStore.getInstance(app).getCampaignHistory("space", "w1") != null));

        assertTrue(shows(view.backButton, "ic_arrow_left_disabled.png"));
        shadow.setCanGoBack(true);
        // The client's callback is invoked by hand to stand for the end of a page load, since the
        // shadow WebView loads nothing.
        shadow.getWebViewClient().onPageFinished(web, page);
        assertTrue(shows(view.backButton, "ic_arrow_left_normal.png"));
        // Only canGoBack was set, so the forward arrow keeps its disabled image.
        assertTrue(shows(view.forwardButton, "ic_arrow_right_disabled.png"));
        assertFalse(shows(view.forwardButton, "ic_arrow_right_normal.png"));
        // Tapping the back arrow calls goBack on the WebView exactly once.
        view.backButton.performClick();
        assertEquals(1, shadow.getGoBackInvocations());
    }
}
