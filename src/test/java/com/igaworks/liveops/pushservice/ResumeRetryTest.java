/*
 * Checks that onResume resends a queued tracking event and, when the answer's ResultCode is not 1,
 * raises the event's stored retry count from 2 to 3.
 */
package com.igaworks.liveops.pushservice;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.igaworks.backend.BackendServer;
import com.igaworks.liveops.TestApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResumeRetryTest {

    @Test
    public void anAnswerOtherThanResultCodeOneCountsARetry() throws Exception {
        Application app = TestApp.integrate(true);
        BackendServer backend = TestApp.backend();
        backend.answer("/v1/Message/PushTrackingComplete", "{\"ResultCode\":0}");
        final SharedPreferences queue = app.getSharedPreferences("LiveOpsTrackingSP", 0);
        ResumeTest.putEvent(queue, "201", "7", System.currentTimeMillis(), 2);

        LiveOpsController.getInstance().onResume(app);

        // The entry stays under its key 201, and only retry_time is expected to change.
        assertTrue(TestApp.waitFor(10000, () -> new JSONObject(queue.getString("201", "{}")).optInt("retry_time") == 3));
    }
}
