/*
 * Checks that a referral response passed to onReferralResponse sends its referralKey and
 * subreferralKey to updateConversion as ck and sub_ck. Code 2 saves both keys for retry with a
 * count of 1, and after the override is removed a repeat call clears the retry data.
 */
package com.igaworks.liveops.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.igaworks.backend.BackendServer;
import com.igaworks.liveops.TestApp;
import com.igaworks.liveops.storage.ConversionRetryStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversionTest {

    /**
     * Data holds JSON as an escaped string, with referralKey a number and subreferralKey a string;
     * both are sent as the numbers 11 and 22.
     */
    private static final String REFERRAL = "{\"Result\":true,\"Data\":\"{\\\"referralKey\\\":11,\\\"subreferralKey\\\":\\\"22\\\"}\"}";

    @Test
    public void referralSendsTheConversionAndOnlyCodeZeroClearsTheRetry() throws Exception {
        final Application app = TestApp.integrate(true);
        BackendServer backend = TestApp.backend();
        final ConversionRetryStore store = ConversionRetryStore.getInstance();

        backend.answer("/v1/users/updateConversion", "{\"code\":2}");
        TestApp.sdk().onReferralResponse(app, REFERRAL);
        JSONObject body = backend.await("/v1/users/updateConversion", 1, 10000).get(0).body;
        assertEquals(11, body.getLong("ck"));
        assertEquals(22, body.getLong("sub_ck"));
        // Code 2 counts as a failure, so the retry store keeps both keys with a count of 1.
        assertTrue(TestApp.waitFor(5000, () -> store.getRetryTime(app) == 1));
        assertEquals(11, store.getConversionKey(app));
        assertEquals(22, store.getSubConversionKey(app));

        // Answering null removes the code-2 override so the repeat call clears the retry data.
        backend.answer("/v1/users/updateConversion", null);
        TestApp.sdk().onReferralResponse(app, REFERRAL);
        backend.await("/v1/users/updateConversion", 2, 10000);
        assertTrue(TestApp.waitFor(5000, () -> !store.hasRetryData(app)));
    }
}
