package com.igaworks.liveops.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.igaworks.backend.BackendServer;
import com.igaworks.liveops.TestApp;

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

        backend.await("/v1/users/login", 6, 3000);
        assertEquals(5, backend.received("/v1/users/login").size());
        assertNull(LiveOpsUser.getCurrentUser());
    }
}
