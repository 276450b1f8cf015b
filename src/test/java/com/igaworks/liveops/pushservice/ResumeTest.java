/*
 * Checks that shutdown sends the queued push-tracking events that still qualify, drops the rest,
 * and clears both the tracking queue and the stored messages.
 */
package com.igaworks.liveops.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.igaworks.backend.BackendServer;
import com.igaworks.core.DeviceManager;
import com.igaworks.liveops.TestApp;
import com.igaworks.liveops.storage.PushMsgStore;
import com.igaworks.liveops.storage.PushTrackingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResumeTest {

    /**
     * Writes one queue entry as a JSON string keyed by its ck, using commit so it is on disk
     * before the library reads it. ResumeRetryTest uses it too.
     */
    static void putEvent(SharedPreferences queue, String ck, String sck, long receiveTime, int retryTime) throws Exception {
        queue.edit().putString(ck, new JSONObject().put("ck", ck).put("sck", sck).put("receive_time", receiveTime)
                .put("title", "t").put("msg", "m").put("retry_time", retryTime).toString()).commit();
    }

    @Test
    public void shutdownSendsQueuedEventsDropsStaleOnesAndClearsMessages() throws Exception {
        final Application app = TestApp.integrate(true);
        BackendServer backend = TestApp.backend();
        final SharedPreferences queue = app.getSharedPreferences("LiveOpsTrackingSP", 0);
        long now = System.currentTimeMillis();
        TestApp.sdk().sendEvent(app, "101", "7", now, "title", "msg");
        // The entry for 101 shows up after sendEvent returns, hence the wait.
        assertTrue(TestApp.waitFor(5000, () -> queue.contains("101")));
        putEvent(queue, "102", "7", now, 6);
        // Next to 101 sit 102 with a retry count of 6, 103 one millisecond older than a day
        // (86400000 ms), and 104 with an empty sub key. Only one request is expected, for 101.
        putEvent(queue, "103", "7", now - 86400001L, 0);
        putEvent(queue, "104", "", now, 0);
        PushMsgStore.addMessage(app, "101", "7", now, "title", "msg");

        LiveOpsController.shutdown(app);

        JSONObject body = backend.await("/v1/Message/PushTrackingComplete", 1, 10000).get(0).body;
        assertEquals(TestApp.APP_KEY, body.getString("ak"));
        JSONObject json = new JSONObject(body.getString("json"));
        assertEquals("101", json.getString("ck"));
        assertEquals("7", json.getString("sub_ck"));
        assertEquals(DeviceManager.getInstance(app).getDeviceKey(app), json.getString("puid"));
        assertTrue(json.getString("google_ad_id").length() > 0);
        assertTrue(json.has("adbrix_user_no"));
        // Both stores are expected to be empty, including the entries that were not sent.
        assertTrue(TestApp.waitFor(5000, () -> queue.getAll().isEmpty() && PushMsgStore.getMessageList(app).isEmpty()));
        assertEquals(1, backend.received("/v1/Message/PushTrackingComplete").size());

        // TrackingSendTask runs directly on the test thread, once on the empty queue and once
        // after 105 is added. The static sending flag is expected to be true after each run.
        PushTrackingQueue tracking = new PushTrackingQueue(app);
        tracking.new TrackingSendTask(app).run();
        assertTrue(PushTrackingQueue.sending);
        putEvent(queue, "105", "7", now, 0);
        tracking.new TrackingSendTask(app).run();
        assertTrue(PushTrackingQueue.sending);
    }
}
