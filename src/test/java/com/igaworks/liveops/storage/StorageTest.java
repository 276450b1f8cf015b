/*
 * Exercises the local stores: the tracking queue in SharedPreferences, the push message store, the
 * conversion retry store and the popup click DAO. Several writes finish on a background executor,
 * so the tests poll with TestApp.waitFor or wait on that executor before reading. Each test
 * integrates a fresh app first so no store carries data from another test.
 */
package com.igaworks.liveops.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.igaworks.SdkExecutor;
import com.igaworks.liveops.TestApp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void sendEventQueuesOneEventPerCampaignKey() throws Exception {
        Application app = TestApp.integrate(false);
        // sendEvent queues into this preferences file, keyed by campaign key.
        final SharedPreferences queue = app.getSharedPreferences("LiveOpsTrackingSP", 0);

        TestApp.sdk().sendEvent(app, "301", "1", 1000L, "first", "a");
        assertTrue(TestApp.waitFor(5000, () -> queue.contains("301")));
        // The second event uses the same key "301", so the wait is for its sck "2" to replace the
        // first entry, not for a second key.
        TestApp.sdk().sendEvent(app, "301", "2", 2000L, "second", "b");
        assertTrue(TestApp.waitFor(5000, () -> new JSONObject(queue.getString("301", "{}")).getString("sck").equals("2")));

        JSONObject event = new JSONObject(queue.getString("301", null));
        // Exactly one entry remains, and its fields come from the latest call: retry_time starts
        // at 0 and receive_time is 2000.
        assertEquals(1, queue.getAll().size());
        assertEquals(0, event.getInt("retry_time"));
        assertEquals(2000L, event.getLong("receive_time"));
        assertEquals("second", event.getString("title"));
    }

    @Test
    public void pushMessagesAreKeptByKeyUntilCleared() throws Exception {
        Application app = TestApp.integrate(false);
        // Before any message is added, the last key is the empty string.
        assertEquals("", PushMsgStore.getLastKey());
        PushMsgStore.addMessage(app, "k1", "s1", 1L, "t1", "m1");
        PushMsgStore.addMessage(app, "k2", "s2", 2L, "t2", "m2");
        // Re-adding k1 replaces its earlier message s1, so the list holds s2 and s3 and the last
        // key follows the latest add.
        PushMsgStore.addMessage(app, "k1", "s3", 3L, "t3", "m3");

        assertEquals("k1", PushMsgStore.getLastKey());
        HashSet<String> sessionKeys = new HashSet<String>();
        for (String message : PushMsgStore.getMessageList(app)) {
            sessionKeys.add(new JSONObject(message).getString("sck"));
        }
        assertEquals(new HashSet<String>(Arrays.asList("s2", "s3")), sessionKeys);

        PushMsgStore.clearAll(app);
        // The test waits on an empty task on SdkExecutor.executor before reading, relying on the
        // work clearAll queued there ahead of it.
        SdkExecutor.executor.submit(() -> null).get(5, TimeUnit.SECONDS);
        assertTrue(PushMsgStore.getMessageList(app).isEmpty());
    }

    @Test
    public void conversionRetryCountsSavesAndClears() throws Exception {
        final Application app = TestApp.integrate(false);
        final ConversionRetryStore store = ConversionRetryStore.getInstance();
        // Each saveRetry raises the retry count by one and replaces both keys, so 5/6 and then 7/8
        // leave a count of 2 with keys 7 and 8.
        store.saveRetry(app, 5L, 6L);
        assertTrue(TestApp.waitFor(5000, () -> store.getRetryTime(app) == 1));
        store.saveRetry(app, 7L, 8L);
        assertTrue(TestApp.waitFor(5000, () -> store.getRetryTime(app) == 2));
        assertEquals(7L, store.getConversionKey(app));
        assertEquals(8L, store.getSubConversionKey(app));

        // After clearCache the count reads 0 and both keys read -101, the value returned when
        // nothing is stored.
        store.clearCache(app);
        assertTrue(TestApp.waitFor(5000, () -> !store.hasRetryData(app)));
        assertEquals(0, store.getRetryTime(app));
        assertEquals(-101L, store.getConversionKey(app));
        assertEquals(-101L, store.getSubConversionKey(app));
    }

    @Test
    public void popupClicksAreTakenOnce() {
        Application app = TestApp.integrate(false);
        PopupClickDao.putConversion(app, "1", "{\"ck\":\"a\"}");
        PopupClickDao.putConversion(app, "2", "{\"ck\":\"b\"}");

        // takeAllConversions returns every stored entry and removes it, so the second call finds
        // nothing.
        assertEquals(new HashSet<String>(Arrays.asList("{\"ck\":\"a\"}", "{\"ck\":\"b\"}")), new HashSet<String>(PopupClickDao.takeAllConversions(app)));
        assertTrue(PopupClickDao.takeAllConversions(app).isEmpty());
    }
}
