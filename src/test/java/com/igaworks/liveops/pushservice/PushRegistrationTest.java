/*
 * Checks that initializing with Play Services present sends the stored registration id and
 * advertising id to the backend, and that the device is then marked registered.
 */
package com.igaworks.liveops.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.igaworks.backend.BackendServer;
import com.igaworks.liveops.TestApp;
import com.igaworks.liveops.storage.LiveOpsPrefs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    @Test
    public void initializeRegistersTheGcmIdWithTheBackend() throws Exception {
        final Application app = TestApp.integrate(true);
        BackendServer backend = TestApp.backend();

        LiveOpsController.initialize(app);

        // Waits up to ten seconds for the first updateRegistration request.
        JSONObject body = backend.await("/v1/users/updateRegistration", 1, 10000).get(0).body;
        final LiveOpsPrefs prefs = LiveOpsPrefs.getInstance();
        assertEquals(prefs.getGcmRegistrationId(app), body.getString("registrationId"));
        assertEquals(prefs.getAdid(app), body.getString("adid"));
        // Polled, because the flag is expected to be set only after the backend's answer is
        // handled.
        assertTrue(TestApp.waitFor(5000, () -> prefs.isRegisteredOnLiveOps(app)));
    }
}
