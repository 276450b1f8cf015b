/*
 * Checks the deep-link path of a type-2 image popup: a tap on the land button posts one click to
 * the noticelink endpoint and then either opens the value as a link or hands it to the popup
 * callback. The helper show builds a popup whose footer is the click key and puts the value under
 * a chosen field. The payloads list collects what the callback receives. When the server answers
 * with an empty body, the click is kept in PopupClickDao instead.
 */
package com.igaworks.liveops.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.igaworks.backend.BackendServer;
import com.igaworks.identity.AdIdManager;
import com.igaworks.liveops.TestApp;
import com.igaworks.liveops.model.PopupItem;
import com.igaworks.liveops.storage.PopupClickDao;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupDeepLinkTest {

    /**
     * Filled by the callback passed to showPopup as payloads::add.
     */
    private final List<String> payloads = new ArrayList<String>();

    /**
     * The value goes under the given field; the test uses both "subtitle" and "buttonText" as the
     * link source.
     */
    private NoticePopupView show(Activity activity, String ck, String key, String value) throws Exception {
        PopupManager.showPopup(activity, 0, "space", new PopupItem(new JSONObject().put("priority", 0).put("type", 2)
                .put("imageUrl", TestApp.imageUrl("/d.png")).put("footer", ck).put("campaignKey", "d").put(key, value)), payloads::add);
        return PopupManager.dialog.popupView;
    }

    @Test
    public void deepLinkTracksTheClickOnceThenOpensTheLinkOrHandsTheJson() throws Exception {
        final Application app = TestApp.integrate(true);
        BackendServer backend = TestApp.backend();
        Activity activity = TestApp.sessionActivity(app);

        Intent web = PopupLinkTest.land(activity, show(activity, "ck-1", "subtitle", "https://example.org/item"));
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.org/item", web.getDataString());
        // The click body carries the footer as ck, the app key, the device ad id, an empty usn
        // because no user id is stored, and doConversion "true".
        JSONObject click = backend.await("/v1/referrallink/noticelink", 1, 10000).get(0).body;
        assertEquals("ck-1", click.getString("ck"));
        assertEquals(TestApp.APP_KEY, click.getString("ak"));
        assertEquals(AdIdManager.getInstance().getAdId(app), click.getString("agreement_key"));
        assertEquals("", click.getString("usn"));
        assertEquals("true", click.getString("doConversion"));

        // A custom-scheme link is opened with the BROWSABLE category added.
        Intent scheme = PopupLinkTest.land(activity, show(activity, "ck-1", "buttonText", "myapp://item/3"));
        assertEquals("myapp://item/3", scheme.getDataString());
        assertTrue(scheme.hasCategory(Intent.CATEGORY_BROWSABLE));

        // JSON text is not started as an activity but passed to the callback. After three taps
        // with the same ck, the endpoint has still seen only one request.
        PopupLinkTest.land(activity, show(activity, "ck-1", "buttonText", "{\"item\":3}"));
        assertTrue(TestApp.waitFor(5000, () -> payloads.size() == 1));
        assertEquals("{\"item\":3}", payloads.get(0));
        assertEquals(1, backend.received("/v1/referrallink/noticelink").size());

        // An empty answer makes the click for ck-2 land in PopupClickDao; the poll appends each
        // take because taking removes entries, so nothing is lost between polls.
        backend.answer("/v1/referrallink/noticelink", "");
        PopupLinkTest.land(activity, show(activity, "ck-2", "subtitle", "https://example.org/other"));
        backend.await("/v1/referrallink/noticelink", 2, 10000);
        final List<String> kept = new ArrayList<String>();
        assertTrue(TestApp.waitFor(5000, () -> kept.addAll(PopupClickDao.takeAllConversions(app)) || !kept.isEmpty()));
        assertEquals("ck-2", new JSONObject(kept.get(0)).getString("ck"));
    }
}
