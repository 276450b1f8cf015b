/*
 * Sends at most one popup-click conversion request per conversion key in each process. The work
 * runs on SdkExecutor's executor: it reads the campaign's stored history to set the doConversion
 * flag, reads the saved user id, waits for the advertising id, and then starts an
 * HttpRequestThread with the parameters. A non-empty response marks the conversion done in
 * PopupHistoryStore. An empty response or an error inside the response callback instead saves the
 * click through PopupClickDao.
 */
package com.igaworks.liveops.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.igaworks.SdkExecutor;
import com.igaworks.core.AdIdClient;
import com.igaworks.core.DeviceManager;
import com.igaworks.core.CoreTracker;
import com.igaworks.listener.ResponseCallback;
import com.igaworks.liveops.model.PopupConfig;
import com.igaworks.liveops.storage.PopupClickDao;
import com.igaworks.liveops.storage.PopupHistoryStore;
import com.igaworks.liveops.util.LiveOpsLogger;
import com.igaworks.net.HttpManager;
import com.igaworks.net.HttpRequestThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks popup click conversions.
 */
public class PopupTrackingManager extends HttpManager {

    /**
     * Static, so the keys last for the whole process and are shared by all instances. A key is
     * added before any network work, so a click whose request fails or never starts is not tried
     * again in this process.
     */
    public static List<String> trackedConversionKeys = new ArrayList<String>();

    /**
     * Make the popup conversion tracking
     */
    public void trackPopupClick(final Context context, final String
            conversionKey, final String spaceKey, final String campaignKey) {

        // The check and the add happen on the caller's thread before the task is queued, so a
        // second click with the same key is skipped even while the first is still running.
        if (!trackedConversionKeys.contains(conversionKey)) {
            trackedConversionKeys.add(conversionKey);
            SdkExecutor.executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        LiveOpsLogger.log(context, "LiveOps",
                                String.format(
                                        "TrackPopupClick at space key = %s campaign key = %s",
                                        spaceKey, campaignKey), Log.DEBUG, true);
                        boolean doConversion;
                        PopupConfig popup = PopupHistoryStore
                                .getInstance(context)
                                .getCampaignHistory(spaceKey, campaignKey);
                        // A conversion is requested unless the stored history has its conversion
                        // flag at exactly 1. No history counts as a conversion.
                        doConversion = (popup == null || popup.getDoConversionTrue() != 1);
                        if (doConversion) {
                            LiveOpsLogger
                                    .log(context, "LiveOps", String
                                            .format("TrackPopupClick for the first time at space key = %s campaign key = %s doConversion = true",
                                                    spaceKey, campaignKey), Log.VERBOSE, true);
                        } else {
                            LiveOpsLogger
                                    .log(context, "LiveOps", String
                                            .format("TrackPopupClick at space key = %s campaign key = %s doConversion = false",
                                                    spaceKey, campaignKey), Log.VERBOSE, true);
                        }
                        // The user id is read from this preference file; a missing entry becomes
                        // an empty usn.
                        SharedPreferences pref = context.getSharedPreferences
                                ("persistantDemoForTracking", Context.MODE_PRIVATE);
                        String storedUserId = pref.getString("userId",
                                null);
                        if (storedUserId == null)
                            storedUserId = "";
                        // A final copy so the anonymous callbacks below can capture it.
                        final String userId = storedUserId;
                        // The advertising id arrives through this callback, so the request can
                        // only be built inside it.
                        DeviceManager
                                .getInstance(context)
                                .requestAdInfo(
                                        context,
                                        new AdIdClient.Callback() {

                                            @Override
                                            public void onAdInfo(AdIdClient.AdInfo advertisingInfo) {
                                                // When the ad info is null, the attempt ends with
                                                // only a log entry and nothing is stored.
                                                if (advertisingInfo != null) {
                                                    HashMap<String, String> params = new HashMap<String, String>();
                                                    // All values are strings; doConversion is sent as
                                                    // the text true or false.
                                                    params.put("ak", CoreTracker.getInstance(context).getAppKey());
                                                    params.put("ck", conversionKey);
                                                    params.put("agreement_key", advertisingInfo.getId());
                                                    params.put("usn", userId);
                                                    params.put("doConversion", String.valueOf(doConversion));

                                                    Thread requestConversionTracking = new HttpRequestThread(context,
                                                            1,
                                                            "https://liveops.ad-brix.com/v1/referrallink/noticelink",
                                                            params, new ResponseCallback() {

                                                        @Override
                                                        public void onResponse(
                                                                String responseResult) {
                                                            try {
                                                                // Any non-empty response counts as success; it is
                                                                // logged but not parsed.
                                                                if (responseResult != null
                                                                        && !responseResult
                                                                        .equals("")) {
                                                                    LiveOpsLogger.log(context, "LiveOps",
                                                                            "Popupup click tracking: " + responseResult, 2, true);
                                                                    // Records the conversion for this space and campaign
                                                                    // in the same history store that the doConversion
                                                                    // check above reads.
                                                                    PopupHistoryStore.getInstance(context).updateConversionDone(spaceKey, campaignKey);
                                                                } else {
                                                                    // Thrown so that an empty response takes the same
                                                                    // path as other failures and gets stored.
                                                                    throw new Exception(
                                                                            "responseResult null Error");
                                                                }
                                                            } catch (Exception ex) {
                                                                ex.printStackTrace();
                                                                LiveOpsLogger.log(context, "IGAW_QA",
                                                                        "trackPopupClick Error : " + ex.getMessage(), 0);
                                                                // Saves the click's conversion key, space and
                                                                // campaign so the attempt outlives this request; the
                                                                // key stays in the in-memory list.
                                                                storeTrackingLog(context, conversionKey, spaceKey, campaignKey);
                                                            }
                                                        }
                                                    }, false, false);

                                                    // The request runs on its own daemon thread,
                                                    // separate from the executor task, which has already
                                                    // returned.
                                                    requestConversionTracking.setDaemon(true);
                                                    requestConversionTracking.start();
                                                } else {
                                                    Log.e("LiveOps", "@trackPopupClick: google_ad_id is null");
                                                }
                                            }
                                        });
                    } catch (Exception ex) {
                        // Failures before the ad id callback, such as in the history lookup or the
                        // preferences, are logged only and not stored.
                        Log.e("LiveOps", "trackPopupClick Error: " + ex.getMessage());
                        ex.printStackTrace();
                    }

                }
            });
        } else {
            Log.d("LiveOps", "PopupTrackingHttpManager >> conversionKey "
                    + conversionKey + " exists in cache >> Skip");
        }
    }

    /**
     * Builds a small JSON record and stores it with the current time in milliseconds as its key. A
     * JSON error leaves out the remaining fields, but the record is still stored.
     */
    private void storeTrackingLog(Context context, String conversionKey,
                                  String spaceId, String campaignId) {
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("ck", conversionKey);
            requestBody.put("spaceId", spaceId);
            requestBody.put("campaignId", campaignId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PopupClickDao.putConversion(context,
                new Date().getTime() + "", requestBody.toString());
    }
}
