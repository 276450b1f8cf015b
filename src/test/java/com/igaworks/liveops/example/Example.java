package com.igaworks.liveops.example;

import android.app.Activity;
import android.app.Application;

import com.igaworks.backend.BackendServer;
import com.igaworks.liveops.TestApp;
import com.igaworks.liveops.model.PopupItem;
import com.igaworks.liveops.pushservice.GcmPushService;
import com.igaworks.liveops.pushservice.LiveOpsController;
import com.igaworks.liveops.storage.LiveOpsPrefs;
import com.igaworks.liveops.ui.NoticePopupView;
import com.igaworks.liveops.ui.PopupManager;
import com.igaworks.liveops.user.LiveOpsUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the library in its host (Robolectric) as an app would, and prints what came back:
 * mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // The app's part: app key meta-data, a launcher activity, Play Services on the device.
        final Application app = TestApp.integrate(true);
        // Started before initialize, so the registration request initialize sends has somewhere to
        // go.
        BackendServer backend = BackendServer.start();

        LiveOpsController.initialize(app);

        // The calls the common SDK makes to the push service it registered.
        GcmPushService sdk = (GcmPushService) LiveOpsController.getInstance();
        sdk.onStartSession(app, null, false);
        sdk.onSetUsn(app, "example-user");

        // Polls for up to ten seconds. The outcome is not asserted.
        TestApp.waitFor(10000, () -> LiveOpsPrefs.getInstance().isRegisteredOnLiveOps(app) && LiveOpsUser.getCurrentUser() != null);
        System.out.println("GCM registration id: " + LiveOpsPrefs.getInstance().getGcmRegistrationId(app)
                + ", registered: " + LiveOpsPrefs.getInstance().isRegisteredOnLiveOps(app));
        System.out.println("Logged in user: " + LiveOpsUser.getCurrentUser().getData());
        // Prints the body of the first save request the backend received, waiting up to ten
        // seconds for it.
        System.out.println("Backend received save: " + backend.await("/v1/users/save", 1, 10000).get(0).body);

        // A foreground activity for the popup dialog to attach to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PopupManager.showPopup(activity, 0, "main", new PopupItem(new JSONObject()
                .put("priority", 1).put("linkUrl", "https://links.example/notice").put("campaignKey", "welcome")), null);
        System.out.println("Popup showing: " + PopupManager.dialog.isShowing()
                + ", page: " + NoticePopupView.popupWebView.getUrl());
    }
}
