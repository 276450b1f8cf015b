/*
 * Checks that login first reports a changed ad id to updateAdid with old and new values, and that
 * the stored ad id is replaced only on success. Answering code 4 fails the login callback and
 * keeps "old-id". With the override removed, the callback gets true and the device id is stored.
 * The login endpoint is hit only once across both attempts.
 */
package com.igaworks.liveops.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.igaworks.backend.BackendServer;
import com.igaworks.identity.AdIdManager;
import com.igaworks.liveops.TestApp;
import com.igaworks.liveops.storage.LiveOpsPrefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdIdChangeTest {

    @Test
    public void aChangedAdIdIsSentBeforeLoginAndKeptOnlyOnCodeZero() throws Exception {
        Application app = TestApp.integrate(true);
        BackendServer backend = TestApp.backend();
        LiveOpsPrefs prefs = LiveOpsPrefs.getInstance();
        String device = AdIdManager.getInstance().getAdId(app);
        // The stored id is set apart from the device id so login sees a change to report.
        prefs.setAdid(app, "old-id");
        final List<Boolean> results = new ArrayList<Boolean>();

        backend.answer("/v1/users/updateAdid", "{\"code\":4}");
        LiveOpsUser.login(app, "user-1", results::add);
        JSONObject body = backend.await("/v1/users/updateAdid", 1, 10000).get(0).body;
        assertEquals("old-id", body.getString("old"));
        assertEquals(device, body.getString("new"));
        assertTrue(TestApp.waitFor(5000, () -> results.size() == 1));
        assertEquals(false, results.get(0));
        assertEquals("old-id", prefs.getAdid(app));

        // Answering null removes the code-4 override before the second login.
        backend.answer("/v1/users/updateAdid", null);
        LiveOpsUser.login(app, "user-1", results::add);
        assertTrue(TestApp.waitFor(10000, () -> results.size() == 2));
        assertEquals(true, results.get(1));
        assertEquals(device, prefs.getAdid(app));
        // Only one login request arrives, so the failed ad id update stopped the first attempt
        // before login was posted.
        assertEquals(1, backend.received("/v1/users/login").size());
    }
}
