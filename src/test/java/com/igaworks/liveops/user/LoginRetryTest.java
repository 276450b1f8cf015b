/*
 * Checks that an empty login answer is retried until five requests have been sent in all and
 * leaves no current user. An explicit code 1 fails the login callback with false.
 */
package com.igaworks.liveops.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.igaworks.backend.BackendServer;
import com.igaworks.liveops.TestApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginRetryTest {

    @Test
    public void aFailingLoginIsTriedFiveTimesInAll() throws Exception {
        Application app = TestApp.integrate(true);
        BackendServer backend = TestApp.backend();
        backend.answer("/v1/users/login", "");

        TestApp.sdk().onSetUsn(app, "user-1");

        // The wait asks for six requests within 3 s so that a sixth attempt would be seen; the
        // next line expects exactly five.
        backend.await("/v1/users/login", 6, 3000);
        assertEquals(5, backend.received("/v1/users/login").size());
        assertNull(LiveOpsUser.getCurrentUser());

        // A non-zero code fails the callback, unlike the empty answer above.
        backend.answer("/v1/users/login", "{\"code\":1}");
        final List<Boolean> results = new ArrayList<Boolean>();
        LiveOpsUser.login(app, "user-1", results::add);
        assertTrue(TestApp.waitFor(10000, () -> results.size() == 1));
        assertEquals(false, results.get(0));
    }
}
