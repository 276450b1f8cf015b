/*
 * Checks that saveTargetData sends only the attrs that differ from the saved user. level is new
 * and is sent, while gp7 already holds "android" from the default save and is left out. A second
 * save with nothing changed sends no request, and the current user keeps level.
 */
package com.igaworks.liveops.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.igaworks.backend.BackendServer;
import com.igaworks.liveops.TestApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TargetDataTest {

    @Test
    public void saveTargetDataSendsOnlyWhatChanged() throws Exception {
        Application app = TestApp.integrate(true);
        BackendServer backend = TestApp.backend();
        TestApp.sdk().onSetUsn(app, "user-1");
        backend.await("/v1/users/save", 1, 10000);
        // The sleeps leave time for the asynchronous save to finish before the next step changes
        // or reads the user.
        Thread.sleep(1000);

        LiveOpsUser.setTargetData(app, "level", "7");
        LiveOpsUser.setTargetData(app, "gp7", "android");
        LiveOpsUser.saveTargetData(app);

        JSONObject attrs = backend.await("/v1/users/save", 2, 10000).get(1).body.getJSONObject("attrs");
        // The second save's attrs hold level alone, because gp7 was set to the value it already
        // had.
        assertEquals("{\"level\":\"7\"}", attrs.toString());
        Thread.sleep(1000);

        LiveOpsUser.saveTargetData(app);
        Thread.sleep(500);
        // Still two save requests, so a save with no changes posts nothing.
        assertEquals(2, backend.received("/v1/users/save").size());
        assertTrue(LiveOpsUser.getCurrentUser().has("level"));
    }
}
