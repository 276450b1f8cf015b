/*
 * Checks how session starts and ends move the shared session index and the receiver flag, and that
 * a popup shows only while a session is open. One SDK instance is driven through start and end
 * calls while Robolectric's virtual clock is advanced, so the gap since the last end decides
 * whether the index moves. The statics GcmPushService.sessionIndex, LiveOpsReceiver.active and
 * PopupManager.dialog are read directly as the shared state.
 */
package com.igaworks.liveops.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.igaworks.liveops.TestApp;
import com.igaworks.liveops.model.PopupItem;
import com.igaworks.liveops.ui.PopupManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void sessionIndexFollowsTheGapAndPopupsNeedASession() throws Exception {
        Application app = TestApp.integrate(false);
        GcmPushService sdk = TestApp.sdk();

        sdk.onStartSession(app, null, false);
        assertEquals(1, GcmPushService.sessionIndex);
        assertTrue(LiveOpsReceiver.active);
        sdk.onEndSession(app);
        assertFalse(LiveOpsReceiver.active);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PopupItem web = new PopupItem(new JSONObject().put("priority", 1).put("linkUrl", "https://links.example/notice"));
        // The session has just ended, so this call must leave no dialog behind.
        PopupManager.showPopup(activity, 0, "space", web, null);
        assertNull(PopupManager.dialog);

        // A restart two minutes after the end keeps the index at 1, and the same popup now opens
        // because a session is active again.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        sdk.onStartSession(app, null, false);
        assertEquals(1, GcmPushService.sessionIndex);
        PopupManager.showPopup(activity, 0, "space", web, null);
        assertTrue(PopupManager.dialog.isShowing());
        sdk.onEndSession(app);

        // Four minutes after the end, the next start moves the index to 2.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        sdk.onStartSession(app, null, false);
        assertEquals(2, GcmPushService.sessionIndex);

        // Repeated starts with no end in between keep the index at 2 for three calls, and the
        // fourth start brings it back to 1, as these asserts expect.
        for (int i = 0; i < 3; i++) {
            sdk.onStartSession(app, null, false);
        }
        assertEquals(2, GcmPushService.sessionIndex);
        sdk.onStartSession(app, null, false);
        assertEquals(1, GcmPushService.sessionIndex);
    }
}
