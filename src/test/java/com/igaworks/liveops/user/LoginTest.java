/*
 * Checks that onSetUsn posts a login with the userId, the stored adid and the device key as puid.
 * A users/save request follows, carrying the session id of the resulting current user and the
 * default targeting attrs.
 */
package com.igaworks.liveops.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.igaworks.backend.BackendServer;
import com.igaworks.core.DeviceManager;
import com.igaworks.liveops.TestApp;
import com.igaworks.liveops.storage.LiveOpsPrefs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void onSetUsnLogsInAndSavesTheDefaultTargeting() throws Exception {
        Application app = TestApp.integrate(true);
        BackendServer backend = TestApp.backend();

        TestApp.sdk().onSetUsn(app, "user-1");

        JSONObject login = backend.await("/v1/users/login", 1, 10000).get(0).body;
        assertEquals("user-1", login.getString("userId"));
        assertEquals(LiveOpsPrefs.getInstance().getAdid(app), login.getString("adid"));
        assertEquals(DeviceManager.getInstance(app).getDeviceKey(app), login.getString("puid"));

        // The save is awaited after the login, and its sessionId must equal the one held by the
        // current user.
        JSONObject save = backend.await("/v1/users/save", 1, 10000).get(0).body;
        LiveOpsUser user = LiveOpsUser.getCurrentUser();
        assertEquals(user.getString("sessionId"), save.getString("sessionId"));
        assertTrue(user.getString("objectId").length() > 0);
        JSONObject attrs = save.getJSONObject("attrs");
        assertEquals("US", attrs.getString("gp1"));
        assertEquals("en", attrs.getString("gp4"));
        assertEquals("android", attrs.getString("gp7"));
        // ap10 is checked only by its "a_" prefix and gp5 only for presence, not for their values.
        assertTrue(attrs.getString("ap10").startsWith("a_"));
        assertTrue(attrs.has("gp5"));
    }
}
