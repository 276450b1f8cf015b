/*
 * Drives an image popup through display, impression recording, the "don't show today" checkbox,
 * queueing and back-press closing. imagePopup builds a campaign item whose image TestApp serves
 * and whose footer carries the click key, and showTodayOnly reads the flag straight from the
 * PopupCpHistory table. The test sets PopupManager's static activity, popupQueue and closeListener
 * directly. Closing one popup then shows the next queued item, and an emptied queue is reported
 * through the listener.
 */
package com.igaworks.liveops.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import com.igaworks.liveops.TestApp;
import com.igaworks.liveops.model.PopupConfig;
import com.igaworks.liveops.model.PopupItem;
import com.igaworks.liveops.storage.DatabaseManager;
import com.igaworks.liveops.storage.PopupHistoryStore;
import com.igaworks.tracking.impression.ImpressionReporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupImageTest {

    /**
     * Also used by PopupLinkTest; the footer is "ck-" plus the campaign key.
     */
    static PopupItem imagePopup(String campaign, int type) throws Exception {
        return new PopupItem(new JSONObject().put("priority", 0).put("imageUrl", TestApp.imageUrl("/" + campaign + ".png"))
                .put("type", type).put("title", "Open").put("footer", "ck-" + campaign).put("campaignKey", campaign));
    }

    /**
     * The database is always closed in finally, even if the query throws. moveToFirst is not
     * checked, so a missing row makes getInt throw.
     */
    private static int showTodayOnly(String campaign) {
        SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
        try (Cursor cursor = db.rawQuery("select show_today_only from PopupCpHistory where campaign_id = ?", new String[] { campaign })) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    @Test
    public void imagePopupShowsRecordsItsImpressionsAndClosesThroughTheQueue() throws Exception {
        Application app = TestApp.integrate(true);
        Activity activity = TestApp.sessionActivity(app);
        PopupManager.activity = activity;
        final PopupHistoryStore history = PopupHistoryStore.getInstance(app);

        PopupManager.showPopup(activity, 0, "space", imagePopup("c1", 1), null);
        final NoticePopupView view = PopupManager.dialog.popupView;
        assertTrue(PopupManager.dialog.isShowing());
        // The image loads asynchronously, so the drawable is polled for rather than read at once.
        assertTrue(TestApp.waitFor(10000, () -> view.imageView.getDrawable() != null));
        assertEquals("Open", view.landButton.getText().toString());
        assertEquals(View.VISIBLE, view.landButton.getVisibility());
        assertEquals("Close", view.closeButton.getText().toString());
        assertEquals("Don't show me today", view.notShowTodayText.getText().toString());
        assertEquals(View.VISIBLE, view.stopTodayCheckbox.getVisibility());
        assertTrue(TestApp.waitFor(5000, () -> history.getCampaignHistory("space", "c1") != null));
        // The third field of the first recorded impression is the popup's footer.
        assertEquals("ck-c1", ImpressionReporter.getInstance(app).impressions.get(0)[2]);

        // Showing the same campaign again raises its notice count to 2 and adds a second entry to
        // today's shown-date history.
        PopupManager.showPopup(activity, 0, "space", imagePopup("c1", 1), null);
        assertTrue(TestApp.waitFor(10000, () -> history.getCampaignHistory("space", "c1").getNoticeCount() == 2));
        PopupConfig config = history.getCampaignHistory("space", "c1");
        assertEquals(2, new JSONObject(config.getTodayNoticeHistory()).getJSONArray("popup_shown_date_history").length());

        // A fresh queue holding one type-0 item with enabled false; closing the current popup must
        // open it in a new view with the land button and checkbox hidden.
        PopupManager.popupQueue = new ArrayList<PopupItem>();
        PopupManager.popupQueue.add(new PopupItem(new JSONObject().put("priority", 0).put("type", 0).put("enabled", false)
                .put("imageUrl", TestApp.imageUrl("/c2.png")).put("campaignKey", "c2")));
        NoticePopupView first = PopupManager.dialog.popupView;
        // Ticking the checkbox before closing sets show_today_only to 0 for c1.
        first.stopTodayCheckbox.performClick();
        first.closeButton.performClick();
        NoticePopupView second = PopupManager.dialog.popupView;
        assertNotSame(first, second);
        assertEquals(View.INVISIBLE, second.landButton.getVisibility());
        assertEquals(View.INVISIBLE, second.stopTodayCheckbox.getVisibility());
        assertTrue(TestApp.waitFor(5000, () -> showTodayOnly("c1") == 0));
        // dismissPopup followed by restorePopup brings the dialog back on screen.
        PopupManager.dismissPopup();
        PopupManager.restorePopup();
        assertTrue(PopupManager.dialog.isShowing());

        // Closing with nothing left in the queue clears the dialog to null.
        second.closeButton.performClick();
        assertNull(PopupManager.dialog);

        final List<String> events = new ArrayList<String>();
        PopupManager.closeListener = new PopupEventListener() {
            public void onQueueEmpty() { events.add("empty"); }
            public void onPopupDismissed() { events.add("dismissed"); }
        };
        PopupManager.activity = activity;
        PopupManager.popupQueue = new ArrayList<PopupItem>(Arrays.asList(imagePopup("c3", 1)));
        PopupManager.showPopup(activity, 0, "space", imagePopup("c1", 1), null);
        // The main looper is idled after each back press so posted work runs. The first press
        // moves on to queued c3 without any event, and the second closes the last popup and
        // reports only "empty", never "dismissed".
        PopupManager.dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PopupManager.dialog.isShowing());
        assertTrue(events.isEmpty());
        PopupManager.dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(PopupManager.dialog);
        assertEquals(Arrays.asList("empty"), events);
    }
}
