/*
 * Builds JSON request bodies for the LiveOps user endpoints and hands each one to an
 * HttpPostThread, which POSTs it over HTTPS on a daemon thread. Most methods first read the app
 * key from the manifest meta-data, preferring adbrix_app_key over igaworks_app_key, and throw a
 * RuntimeException when the meta-data or both keys are absent; updateConversion instead takes the
 * key from its caller. Results come back through a ResponseListener: on the main thread for
 * setPushEnabled and on the request thread for the others. Every call returns as soon as the
 * thread is started, and nothing is retried or queued here.
 */
package com.igaworks.liveops.tracking;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONObject;

import com.igaworks.liveops.user.LiveOpsUser;
import com.igaworks.liveops.pushservice.BooleanListener;
import com.igaworks.liveops.storage.LiveOpsPrefs;

public class BackendRequestManager extends SdkSettings {
	public static boolean enabled2;

	/**
	 * Created lazily by getInstance; because the constructor is private, getInstance is the only
	 * way to obtain an instance.
	 */
	private static BackendRequestManager instance = null;

	private BackendRequestManager() {
	}

	/**
	 * Creates the instance when the field is still null and returns that same object on every
	 * later call.
	 */
	public static BackendRequestManager getInstance() {
		if (instance == null) {
			instance = new BackendRequestManager();
		}

		return instance;
	}

	// delivers the response on the main thread
	private void startRequest(Context ctx, int port,
			String requestBodyJsonStr, ResponseListener handler, String url) {
		try {
			// The four-argument constructor sets postToMainThread to true, so the listener is
			// posted to the main looper. An exception while creating or starting the thread is
			// only logged, and the handler is then never called.
			Thread thread = new HttpPostThread(ctx, url, requestBodyJsonStr, handler);
			// As a daemon, the thread does not keep the process alive while a request is still
			// pending.
			thread.setDaemon(true);
			thread.start();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("LiveOps", "CollectionRequestManager Thread Error:" + ex.getMessage());
		}
	}

	// delivers the response on the request thread
	private void startDirectRequest(Context ctx, int port,
			String requestBodyJsonStr, ResponseListener handler, String url) {
		try {
			// Passing false makes HttpPostThread call the listener directly on its background
			// thread, so a listener that updates UI must switch to the main thread itself.
			Thread thread = new HttpPostThread(ctx, url, requestBodyJsonStr, handler, false);
			thread.setDaemon(true);
			thread.start();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("LiveOps", "CollectionRequestManager Thread Error:" + ex.getMessage());
		}
	}

	/**
	 * Sends appKey, an optional puid, adid, userId and deviceType "Android". puid is left out when
	 * null or empty, while adid and userId are put as given; JSONObject.put with a null value
	 * leaves that key out of the body.
	 */
	public void login(Context ctx, String igaworksUid, String advertisingId,
			String userId, ResponseListener handler) {
		JSONObject obj = new JSONObject();
		String appKey = "";
		try {
			// GET_META_DATA is needed for metaData to be filled in. A missing package throws
			// NameNotFoundException, which the catch below also turns into the RuntimeException.
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(
					ctx.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData == null) {
				throw new Exception(
						"LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
			} else {

				// adbrix_app_key wins when both keys are present. String.valueOf accepts any
				// stored type, so a key stored as a number becomes its decimal text.
				if (ai.metaData.containsKey("adbrix_app_key")) {
					appKey = String
							.valueOf(ai.metaData
									.get("adbrix_app_key"));
				} else {
					if (ai.metaData.containsKey("igaworks_app_key")) {
						appKey = String
								.valueOf(ai.metaData
										.get("igaworks_app_key"));
					} else {
						throw new Exception(
								"LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Manifest problems reach the caller as an unchecked exception with a fixed message,
			// unlike failures later in the method, which are only logged.
			throw new RuntimeException(
					new Exception(
							"LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
		}

		// Reached when a key exists but its text is empty; then nothing is sent and the handler is
		// not called.
		if (appKey.equals("")) {
			Log.e("LiveOps",
					"Login exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'.");
		} else {
			try {
				obj.put("appKey", appKey);

				if (igaworksUid != null && !igaworksUid.equals(""))
					obj.put("puid", igaworksUid);

				obj.put("adid", advertisingId);

				obj.put("userId", userId);

				obj.put("deviceType", "Android");

			} catch (Exception e) {
				Log.e("LiveOps", "! Error on login: " + e.getMessage());
			}

			// This call sits outside the try, so the request still goes out with whatever fields
			// were put before a JSON error.
			startDirectRequest(ctx, 443, obj.toString(), handler, "https://as.ad-brix.com:443/v1/users/login");
		}
	}
	
	/**
	 * Posts appKey, puid, the enable flag and the current session id; a null enable or puid is
	 * left out by JSONObject.put. This is the only method here whose handler runs on the main
	 * thread.
	 */
	public void setPushEnabled(Context ctx, String igaworksUid,
								   Boolean enable, ResponseListener handler) {
		JSONObject obj = new JSONObject();
		String appKey = "";
		try {
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(
					ctx.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData == null) {
				throw new Exception(
						"LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
			} else {

				if (ai.metaData.containsKey("adbrix_app_key")) {
					appKey = String
							.valueOf(ai.metaData
									.get("adbrix_app_key"));
				} else {
					if (ai.metaData.containsKey("igaworks_app_key")) {
						appKey = String
								.valueOf(ai.metaData
										.get("igaworks_app_key"));
					} else {
						throw new Exception(
								"LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(
					new Exception(
							"LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
		}

		if (appKey.equals("")) {
			Log.e("LiveOps",
					"enableUserPushService exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'.");
		} else {
			try {
				obj.put("appKey", appKey);
				obj.put("puid", igaworksUid);
				obj.put("enable", enable);
				obj.put("sessionId", LiveOpsUser.getSessionId());

				// This call sits inside the try, so a failure while building the body sends
				// nothing and leaves the handler uncalled.
				startRequest(ctx, 443, obj.toString(), handler, "https://as.ad-brix.com:443/v1/users/enablePushService");

			} catch (Exception e) {
				Log.e("Backend", "! Error on enableUserPushService: " + e.getMessage());
			}
		}
	}

	/**
	 * Sends the push registration id with puid, adid and the current session id, and adds the user
	 * id stored in LiveOpsPrefs only when it is non-empty.
	 */
	public void updateRegistration(Context ctx, String igaworksUid, String advertisingId,
								   String registrationkey, ResponseListener handler) {
		JSONObject obj = new JSONObject();
		String appKey = "";
		try {
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(
					ctx.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData == null) {
				throw new Exception(
						"LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
			} else {

				if (ai.metaData.containsKey("adbrix_app_key")) {
					appKey = String
							.valueOf(ai.metaData
									.get("adbrix_app_key"));
				} else {
					if (ai.metaData.containsKey("igaworks_app_key")) {
						appKey = String
								.valueOf(ai.metaData
										.get("igaworks_app_key"));
					} else {
						throw new Exception(
								"LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(
					new Exception(
							"LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
		}

		if (appKey.equals("")) {
			Log.e("LiveOps",
					"updateRegistration exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'.");
		} else {
			try {
				obj.put("appKey", appKey);

				obj.put("puid", igaworksUid);

				obj.put("adid", advertisingId);

				String userId = LiveOpsPrefs.getInstance().getUserId(ctx);
				if(!userId.equals(""))
					obj.put("userId", userId);

				obj.put("registrationId", registrationkey);

				obj.put("sessionId", LiveOpsUser.getSessionId());

				startDirectRequest(ctx, 443, obj.toString(), handler, "https://as.ad-brix.com:443/v1/users/updateRegistration");

			} catch (Exception e) {
				Log.e("Backend", "! Error on updateRegistration: " + e.getMessage());
			}
		}
	}

	/**
	 * Sends the caller's attribute object under attrs with puid and the session id; the JSONObject
	 * is nested as an object, not as a string.
	 */
	public void saveUser(Context ctx, String igaworksUid,
			JSONObject userLevelAttributes, ResponseListener handler) {
		String appKey = "";
		try {
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(
					ctx.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData == null) {
				throw new Exception(
						"LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
			} else {

				if (ai.metaData.containsKey("adbrix_app_key")) {
					appKey = String
							.valueOf(ai.metaData
									.get("adbrix_app_key"));
				} else {
					if (ai.metaData.containsKey("igaworks_app_key")) {
						appKey = String
								.valueOf(ai.metaData
										.get("igaworks_app_key"));
					} else {
						throw new Exception(
								"LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(
					new Exception(
							"LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
		}

		if (appKey.equals("")) {
			Log.e("LiveOps",
					"saveUser exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'.");
		} else {
			try {
				JSONObject obj = new JSONObject();
				obj.put("appKey", appKey);
				obj.put("puid", igaworksUid);
				obj.put("attrs", userLevelAttributes);
				obj.put("sessionId", LiveOpsUser.getSessionId());
				startDirectRequest(ctx, 443, obj.toString(), handler, "https://as.ad-brix.com:443/v1/users/save");

			} catch (Exception e) {
				Log.e("LiveOps", "! Error on saveUser: " + e.getMessage());
			}
		}
	}

	/**
	 * Uses the app key supplied by the caller, so unlike the other methods it never reads the
	 * manifest and does not throw for missing meta-data. A null or empty puid, adid or userId is
	 * left out, while ck and sub_ck are always sent as numbers; for example, ck 12 and sub_ck 0
	 * give "ck":12,"sub_ck":0.
	 */
	public void updateConversion(Context ctx, String appKey, String igaworksUid, String advertisingId, String userId, long ck, long sub_ck, ResponseListener handler) {
		
		try {	
			
			JSONObject requestBody = new JSONObject();
			requestBody.put("appKey", appKey);
			if(igaworksUid != null && !igaworksUid.equals(""))
				requestBody.put("puid", igaworksUid);
			if(advertisingId != null && !advertisingId.equals(""))
				requestBody.put("adid", advertisingId);
			if(userId != null && !userId.equals(""))
				requestBody.put("userId", userId);
			requestBody.put("ck", ck);
			requestBody.put("sub_ck", sub_ck);
			
			startDirectRequest(ctx, 443, requestBody.toString(), handler, "https://as.ad-brix.com:443/v1/users/updateConversion");
			
		} catch (Exception e) {
			Log.e("LiveOps", "! Error on updateConversion: " + e.getMessage());
		}
	}
	
	/**
	 * Asks the server to replace old_adid with new_adid and reports the outcome through a
	 * BooleanListener instead of the raw response. Only a response whose JSON code is 0 counts as
	 * success. In that case the new id is saved to LiveOpsPrefs before the listener is told true,
	 * so a listener that reads the prefs already sees it.
	 */
	public void updateAdId(Context ctx, String old_adid, String new_adid, final BooleanListener listener) {
		
		String appKey = "";
		try {
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(
					ctx.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData == null) {
				throw new Exception(
						"LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
			} else {

				if (ai.metaData.containsKey("adbrix_app_key")) {
					appKey = String
							.valueOf(ai.metaData
									.get("adbrix_app_key"));
				} else {
					if (ai.metaData.containsKey("igaworks_app_key")) {
						appKey = String
								.valueOf(ai.metaData
										.get("igaworks_app_key"));
					} else {
						throw new Exception(
								"LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(
					new Exception(
							"LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
		}

		if (appKey.equals("")) {
			Log.e("LiveOps",
					"saveUser exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'.");
		} else {
			try {
				JSONObject obj = new JSONObject();
				obj.put("appKey", appKey);
				obj.put("old", old_adid);
				obj.put("new", new_adid);
				
				// Turns the raw response into a boolean on the request thread. An exception, a
				// null or empty result, a non-zero code or unparsable JSON all end with false.
				ResponseListener update_listener = new ResponseListener() {
					@Override
					public void onResult(String result, Exception rootException) {
						try {
							if(rootException != null) {
								Log.e("LiveOps", "!Error on updateAdId. >> " + rootException.getMessage().toString());
								
								if(listener != null)
									listener.onResult(false);
							} else if (result != null) {
								if (!result.equals("")) {
									JSONObject jsonObj = new JSONObject(result);
									// getInt throws when code is missing or not numeric, and the
									// catch below then reports false.
									int code = jsonObj.getInt("code");
									if(code != 0) {
										Log.e("LiveOps", "Fail to update AdId! Result code: " + code);
										
										if(listener != null)
											listener.onResult(false);
									} else {
										LiveOpsPrefs.getInstance().setAdid(ctx, new_adid);
										
										Log.i("LiveOps", "Successfully update google adid");
										if(listener != null)
											listener.onResult(true);
									}
								} else {

									if(listener != null)
										listener.onResult(false);
									
									Log.e("LiveOps", "!Error on updateAdId.");
								}
							} else {
								
								Log.e("LiveOps", "!Error on updateAdId.");
								
								if(listener != null)
									listener.onResult(false);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							Log.e("LiveOps", "Error: " + ex.getMessage().toString());

							if(listener != null)
								listener.onResult(false);
						}
						
					}
				};
				
				
				// Failures while creating the thread are caught and logged inside
				// startDirectRequest and never reach the catch below, so the listener is not told
				// in that case.
				startDirectRequest(ctx, 443, obj.toString(), update_listener, "https://as.ad-brix.com:443/v1/users/updateAdid");

			} catch (Exception e) {
				// Reached when building the body fails; the listener then gets false and no
				// request is made.
				Log.e("LiveOps", "!Error on updateAdId.");
				
				if(listener != null)
					listener.onResult(false);
			}
		}
	}
}
