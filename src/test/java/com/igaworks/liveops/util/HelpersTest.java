/*
 * Covers helper classes: log levels and switches read from application meta-data, timestamp and
 * date parsing, image and asset loading, permission and network checks, display scaling, localized
 * strings, comparator order and LiveOpsObject updates. Results are read through Robolectric
 * shadows (ShadowLog, the package manager, connectivity) rather than mocks.
 */
package com.igaworks.liveops.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import com.igaworks.liveops.TestApp;
import com.igaworks.liveops.model.PopupTimeComparator;
import com.igaworks.liveops.model.TimedEntry;
import com.igaworks.liveops.ui.DisplayUtil;
import com.igaworks.liveops.user.LiveOpsObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * Returns the Log priority of each captured entry for the tag, in logging order.
     */
    private static List<Integer> levels(String tag) {
        List<Integer> types = new ArrayList<Integer>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            types.add(item.type);
        }
        return types;
    }

    @Test
    public void loggerPrintsReleaseLogsOnlyInTestModeAndNotWhenDisabled() {
        Application app = TestApp.integrate(false);
        // The meta-data bundle is edited in place, so later logger calls see the new mode without
        // reinstalling the app.
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;

        // In the default mode only two of these four calls print, one at INFO and one at DEBUG.
        LiveOpsLogger.writeLog(app, "A", "release", 2, true);
        LiveOpsLogger.log(app, "A", "release", 2);
        LiveOpsLogger.writeLog(app, "A", "debug", 2, false);
        LiveOpsLogger.log(app, "A", "debug", 3, false);
        assertEquals(Arrays.asList(Log.INFO, Log.DEBUG), levels("A"));

        metaData.putString("liveops_logger_mode", "test");
        // In test mode, levels 0 to 4 map to ERROR, WARN, INFO, DEBUG and VERBOSE, and level 5
        // prints nothing.
        for (int level = 0; level <= 5; level++) {
            LiveOpsLogger.log(app, "B", "m", level);
        }
        assertEquals(Arrays.asList(Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG, Log.VERBOSE), levels("B"));

        // "disable" silences both log and writeLog, even with the true flag and level 0.
        metaData.putString("liveops_log_enable", "disable");
        LiveOpsLogger.log(app, "C", "m", 0, true);
        LiveOpsLogger.writeLog(app, "C", "m", 0, false);
        assertTrue(levels("C").isEmpty());
    }

    @Test
    public void utilsRules() throws Exception {
        Application app = TestApp.integrate(false);
        // The stamp has 14 digits and, read in GMT+9, lies within 5 s of now, so it is formatted
        // in that zone.
        String stamp = LiveOpsUtils.getTimestamp();
        assertTrue(stamp.matches("\\d{14}"));
        SimpleDateFormat seoul = new SimpleDateFormat("yyyyMMddHHmmss");
        seoul.setTimeZone(TimeZone.getTimeZone("GMT+9"));
        assertTrue(Math.abs(seoul.parse(stamp).getTime() - System.currentTimeMillis()) < 5000);

        Calendar date = Calendar.getInstance();
        // The year and hour come back as written, and text that does not fit the format gives
        // null.
        date.setTime(LiveOpsUtils.parseDate("2024-01-02 03:04:05"));
        assertEquals(2024, date.get(Calendar.YEAR));
        assertEquals(3, date.get(Calendar.HOUR_OF_DAY));
        assertNull(LiveOpsUtils.parseDate("yesterday"));

        // Images load by name with or without ".png", while an empty or unknown name gives null.
        // The same asset loads with true and gives null with false.
        assertNotNull(LiveOpsUtils.loadImage(app, "noti_icon"));
        assertNotNull(LiveOpsUtils.loadImage(app, "large.png"));
        assertNull(LiveOpsUtils.loadImage(app, ""));
        assertNull(LiveOpsUtils.loadImage(app, "nothing.png"));
        assertNotNull(LiveOpsUtils.loadLiveOpsAsset(app, true, "btn_long_pressed.png"));
        assertNull(LiveOpsUtils.loadLiveOpsAsset(app, false, "btn_long_pressed.png"));

        assertTrue(LiveOpsUtils.hasPushLauncherActivity(app));

        // All four permissions are required, so granting three still fails.
        assertFalse(LiveOpsUtils.checkRequiredPermissions(app));
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertFalse(LiveOpsUtils.checkRequiredPermissions(app));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(LiveOpsUtils.checkRequiredPermissions(app));

        assertTrue(LiveOpsUtils.isNetworkConnected(app));
        // A null active network counts as not connected.
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(LiveOpsUtils.isNetworkConnected(app));
    }

    @Test
    @Config(qualifiers = "w360dp-h720dp-xxhdpi")
    public void sizesScaleFromThe720By1280Design() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String orientation : new String[] { "+port", "+land" }) {
            RuntimeEnvironment.setQualifiers(orientation);
            // At xxhdpi the 360x720 dp screen is 1080x2160 px. 1080/720 = 1.5 turns 100 into 150,
            // and 2160/1280 = 1.6875 turns 100 into 168 once the fraction is dropped, in both
            // orientations. An input of 0 still gives 1.
            assertEquals(150, DisplayUtil.toPixels(activity, 100, true));
            assertEquals(150, DisplayUtil.toPixels(activity, 100, false));
            assertEquals(1, DisplayUtil.toPixels(activity, 0, true));
            assertEquals(150, DisplayUtil.scaleSize(activity, 100, true));
            assertEquals(168, DisplayUtil.scaleSize(activity, 100, false));
        }
        assertEquals(1.5, DensityScale.getScale(activity), 0.001);
    }

    @Test
    public void localizedStringsFollowTheLanguage() {
        Application app = TestApp.app();
        Locale saved = Locale.getDefault();
        // French has no translation here and falls back to the English text.
        String[][] expected = { { "ko", "닫기" }, { "ja", "閉じる" }, { "zh", "关闭" }, { "fr", "Close" } };
        try {
            for (String[] language : expected) {
                Locale.setDefault(new Locale(language[0]));
                // The cached instance is reloaded after each locale change so it picks up the new
                // language.
                LocalizedStrings.getInstance(app).loadStrings();
                assertEquals(language[1], LocalizedStrings.getInstance(app).getString("close_btn_text"));
            }
            // Keys are case sensitive, and an unknown key gives an empty string.
            assertEquals("", LocalizedStrings.getInstance(app).getString("Close_btn_text"));
        } finally {
            // The default locale is restored so other tests keep their language.
            Locale.setDefault(saved);
        }
    }

    @Test
    public void timedEntriesSortNewestFirstAndAnObjectKeepsItsBodyWithoutAnId() throws Exception {
        List<TimedEntry> entries = new ArrayList<TimedEntry>(Arrays.asList(
                new TimedEntry(1, "old", "u1", -3L), new TimedEntry(2, "max", "u2", Long.MAX_VALUE), new TimedEntry(3, "mid", "u3", 5L)));
        // The comparator orders by the time value, newest first, including Long.MAX_VALUE and a
        // negative value.
        Collections.sort(entries, new PopupTimeComparator());
        assertEquals(Arrays.asList("max", "mid", "old"), Arrays.asList(entries.get(0).getLabel(), entries.get(1).getLabel(), entries.get(2).getLabel()));

        LiveOpsObject object = new LiveOpsObject("_User");
        object.putString("a", "1");
        // An update without objectId merges into the body and keeps "a". One with objectId
        // replaces the body, so "a" is gone and only "b" remains.
        object.update(TestApp.app(), new JSONObject().put("b", "2"));
        assertEquals("1", object.getString("a"));
        object.update(TestApp.app(), new JSONObject().put("objectId", "x").put("b", "2"));
        assertFalse(object.has("a"));
        assertEquals("2", object.getString("b"));
    }
}
