/*
 * Reports a push campaign event to a tracking server over HTTP. sendPushTracking resolves the app
 * key from the application's manifest meta-data on the caller's thread, then hands work to the
 * shared SDK executor, which asks DeviceManager for the advertising id. Only when that id arrives
 * does it build the JSON request and start a daemon HttpRequestThread. The server response goes
 * back to the caller through the StringPairListener, together with the campaign key, and the class
 * is reached through the lazily created getInstance singleton.
 */
package com.igaworks.liveops.tracking;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.igaworks.SdkExecutor;
import com.igaworks.core.AdIdClient;
import com.igaworks.core.DeviceManager;
import com.igaworks.core.UserStorage;
import com.igaworks.liveops.pushservice.StringPairListener;
import com.igaworks.liveops.util.LiveOpsLogger;
import com.igaworks.listener.ResponseCallback;
import com.igaworks.net.HttpRequestThread;

import org.json.JSONObject;

public class TrackingManager extends SdkSettings {
	private static TrackingManager instance;

	private TrackingManager() {
	}

	/**
	 * Creates the single instance on the first call and returns that same object on every later
	 * call.
	 */
	public static TrackingManager getInstance() {
		if (instance == null) {
			instance = new TrackingManager();
		}
		return instance;
	}

	/**
	 * Runs the request on its own daemon thread, so it neither blocks the caller nor keeps the
	 * process alive; if creating or starting the thread fails, the error is logged and swallowed,
	 * and the callback is then never invoked.
	 */
	private void startRequestThread(Context context, int port, String postData, ResponseCallback requestListener, String url) {
		try {
			HttpRequestThread sendThread = new HttpRequestThread(context, 1, url, postData, requestListener, false, false);
			sendThread.setDaemon(true);
			sendThread.start();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("LiveOps", "AdbrixReqManager Thread Error:" + ex.getMessage());
		}
	}

	// ////////////// Report push tracking ////////////////
	public void sendPushTracking(final Context context, final String campaignKey, final String subCampaignKey, final StringPairListener listener) {
		// Wraps the caller's listener so the raw response string is passed on with the campaign
		// key; with a null listener the response is dropped.
		final ResponseCallback clientListener = new ResponseCallback() {
			@Override
			public void onResponse(String jsonString) {
				if (listener != null) {
					listener.onResult(campaignKey, jsonString);
				}
			}
		};

		String appKey = "";

		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				// The first meta-data key wins when both are present; the second key is read only
				// when the first is absent, and missing both counts as an error.
				if (ai.metaData.containsKey("adbrix_app_key"))
				{
					appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
				}
				else
				{
					if(ai.metaData.containsKey("igaworks_app_key"))
					{
						appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
					}
					else
						throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
				}

			} else
				throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
		} catch (Exception ex) {
			// Every failure in the lookup, including a missing package or missing meta-data, is
			// rethrown as an unchecked RuntimeException that propagates to the caller.
			ex.printStackTrace();
			throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
		}

		// A key that resolves to an empty string is only logged; no request is sent and the
		// listener is not called.
		if (appKey.equals("")) {
			Log.e("LiveOps", "completeTrackingSession exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'.");
		} else {

			final String finalAppKey = appKey;
			// Everything from here on runs off the caller's thread, so sendPushTracking returns
			// before the request is even built.
			SdkExecutor.executor.execute(new Runnable() {
				@Override
				public void run() {
					DeviceManager.getInstance(context).requestAdInfo(context, new AdIdClient.Callback() {
						@Override
						public void onAdInfo(AdIdClient.AdInfo adInfo) {
							// Without an advertising id nothing is sent, and the failure is only
							// logged.
							if (adInfo != null) {

								JSONObject requestPostData = null;
								JSONObject requestJson = null;

								try {
									requestPostData = new JSONObject();
									requestJson = new JSONObject();

									UserStorage storage = UserStorage.getInstance(context);
									// The tracking fields are serialized into a string and nested
									// under the outer object's json key, alongside the app key and
									// isEncode set to false.
									requestPostData.put("ak", finalAppKey);
									requestPostData.put("ck", campaignKey);
									requestPostData.put("sub_ck", subCampaignKey);
									requestPostData.put("puid", DeviceManager.getInstance(context).getDeviceKey(context));
									requestPostData.put("google_ad_id", adInfo.getId());
									requestPostData.put("adbrix_user_no", storage.getAdbrixUserNo());

									requestJson.put("ak", finalAppKey);
									requestJson.put("json", requestPostData.toString());
									requestJson.put("isEncode", false);
								} catch (Exception e) {
									Log.e("LiveOps", "completeTrackingSession exception: " + e.toString());
								}

								LiveOpsLogger.writeLog(context, "LiveOps", "Push tracking at :" + requestJson.toString(), 3, true);
								startRequestThread(context, 443, requestJson.toString(), clientListener, "https://tracking.example/v1/Message/PushTrackingComplete");
							} else {
								Log.e("LiveOps", "@completeTrackingSession: google_ad_id is null");
							}
						}
					});
				}
			});
		}
	}
}
