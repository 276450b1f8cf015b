/*
 * Checks the outcome LiveOpsController.configure reports through its callback when turning push
 * on. The request is refused before a login, and after that the code in the backend's answer
 * decides the outcome.
 */
package com.igaworks.liveops.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.igaworks.backend.BackendServer;
import com.igaworks.liveops.TestApp;
import com.igaworks.liveops.user.LiveOpsUser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushOnOffTest {

    private final List<Boolean> results = new ArrayList<Boolean>();

    /**
     * Calls configure, waits until the callback has added a new entry, and returns that entry. The
     * index taken before the call keeps earlier results out.
     */
    private boolean configure(Application app) throws Exception {
        int before = results.size();
        LiveOpsController.configure(app, true, results::add);
        assertTrue(TestApp.waitFor(10000, () -> results.size() > before));
        return results.get(before);
    }

    @Test
    public void configureNeedsALoginThenTakesCodeZeroOrEightAsDone() throws Exception {
        final Application app = TestApp.integrate(true);
        BackendServer backend = TestApp.backend();

        assertEquals(false, configure(app));

        TestApp.sdk().onSetUsn(app, "user-1");
        assertTrue(TestApp.waitFor(10000, () -> LiveOpsUser.getCurrentUser() != null));

        assertEquals(true, configure(app));
        // The request carries enable=true, matching the true passed to configure.
        assertEquals(true, backend.received("/v1/users/enablePushService").get(0).body.getBoolean("enable"));
        // From here on the backend answers code 8, which still counts as success, while code 5
        // below does not.
        backend.answer("/v1/users/enablePushService", "{\"code\":8}");
        assertEquals(true, configure(app));
        backend.answer("/v1/users/enablePushService", "{\"code\":5}");
        assertEquals(false, configure(app));
    }
}
