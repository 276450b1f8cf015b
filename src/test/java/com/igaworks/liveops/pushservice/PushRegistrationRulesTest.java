/*
 * Checks two cases that leave the device unregistered: no Play Services package, and a backend
 * answer with code 3.
 */
package com.igaworks.liveops.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.igaworks.SdkExecutor;
import com.igaworks.backend.BackendServer;
import com.igaworks.liveops.TestApp;
import com.igaworks.liveops.storage.LiveOpsPrefs;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationRulesTest {

    @Test
    public void nothingIsRegisteredWithoutPlayServicesOrWhenTheBackendRefuses() throws Exception {
        Application app = TestApp.integrate(false);
        BackendServer backend = TestApp.backend();
        LiveOpsPrefs prefs = LiveOpsPrefs.getInstance();

        LiveOpsController.initialize(app);
        // Waits up to five seconds for a no-op on SdkExecutor.executor before checking that no
        // registration id was stored.
        SdkExecutor.executor.submit(() -> null).get(5, TimeUnit.SECONDS);
        assertEquals("", prefs.getGcmRegistrationId(app));

        // Adds Play Services to the same app and makes the backend refuse the registration.
        TestApp.integrate(true);
        backend.answer("/v1/users/updateRegistration", "{\"code\":3}");
        LiveOpsController.initialize(app);
        backend.await("/v1/users/updateRegistration", 1, 10000).get(0);
        // The request has arrived, but its answer may still be in process. The pause lets it
        // finish before the flag is read.
        Thread.sleep(300);
        assertFalse(prefs.isRegisteredOnLiveOps(app));
    }
}
