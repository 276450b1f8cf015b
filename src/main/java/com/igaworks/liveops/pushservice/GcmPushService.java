/*
 * Registers the device with Google Cloud Messaging, sends the resulting registration id to the
 * LiveOps backend, and tracks app sessions and push events for the SDK. registerPush reads a
 * cached id through getStoredRegistrationId, which rejects ids saved under another app version or
 * past their expiry. A missing id goes to registerInBackground, and any id that must reach the
 * backend goes through sendRegistrationIdToServer, which waits until an advertising id is
 * available. onStartSession and onEndSession share static counters that are persisted through
 * LiveOpsPrefs, so a restart within the timeout keeps the same session index. onResume flushes
 * queued tracking events and schedules RegistrationUpdateTask to send a newer id thirty seconds
 * later.
 */
package com.igaworks.liveops.pushservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.igaworks.core.CoreTracker;
import com.igaworks.core.ResultCallback;
import com.igaworks.identity.AdIdManager;
import com.igaworks.common.IgawCommon;
import com.igaworks.common.IgawCommonFactory;
import com.igaworks.SdkExecutor;
import com.igaworks.listener.SessionListener;
import com.igaworks.listener.UserListener;
import com.igaworks.interfaces.PlatformService;
import com.igaworks.async.task.BackgroundContinuation;
import com.igaworks.async.task.BackgroundExecutor;
import com.igaworks.liveops.LiveOpsSdk;
import com.igaworks.liveops.storage.LiveOpsPrefs;
import com.igaworks.liveops.storage.PushMsgStore;
import com.igaworks.liveops.storage.PushTrackingQueue;
import com.igaworks.liveops.tracking.BackendRequestManager;
import com.igaworks.liveops.tracking.ResponseListener;
import com.igaworks.liveops.tracking.SdkSettings;
import com.igaworks.liveops.user.LiveOpsUser;
import com.igaworks.liveops.util.LiveOpsLogger;
import com.igaworks.liveops.util.LiveOpsUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Implements the SDK listener interfaces so the common configuration holder can call it for
 * session and user events, and LiveOpsPushApi for the push actions the app invokes.
 */
public class GcmPushService implements SessionListener, UserListener, LiveOpsPushApi, PlatformService {

    /**
     * Set by registerPush on the calling thread; registerInBackground creates it only if it is
     * still null.
     */
    private GoogleCloudMessaging gcmInstance;

    /**
     * Elapsed-realtime reading of the last outermost session end, or 0 while a session is open.
     * onStartSession measures the timeout from it.
     */
    protected static long lastSessionTime;
    protected static long pausedAt;
    /**
     * Three minutes. A start more than this many milliseconds after the last end begins a new
     * session index.
     */
    protected static long sessionTimeoutMillis = 180000; // default session timeout

    /**
     * Created on first use by sendEvent or onResume, with the context of that first call.
     */
    protected PushTrackingQueue trackingQueue;

    protected static long sessionEndedAt;
    public static int sessionIndex;
    /**
     * Counts starts not yet matched by an end, so nested start and end pairs from several screens
     * count as one session.
     */
    protected static int sessionDepth;
    public static long sessionStartedAt;

    private IgawCommon configHolder = (IgawCommon) IgawCommonFactory.getInstance();

    /**
     * Only one update is pending per instance, because onResume cancels the previous timer before
     * it schedules a new one.
     */
    private Timer timer;
    private RegistrationUpdateTask updateTask;

    /**
     * Static and shared by all instances; it is called on the main thread after a new id is
     * obtained.
     */
    private static RegistrationIdListener registrationIdListener;

    /**
     * Static count of failed onSetUsn logins, shared by every call.
     */
    private static int loginRetryCount;

    /**
     * Package-private. Adding this instance to the holder is what routes the session and user
     * callbacks below to it.
     */
    GcmPushService() {

        configHolder.addListener(this);

        Log.i("LiveOps", "Version: " + LiveOpsSdk.getVersion()
                + " >> Native Android SDK: "
                + SdkSettings.fromClassPath + " >> Live");
    }

    @Override
    public void registerPush(Context context) {
        try {
            if (!isPlayServicesAvailable(context)) {
                Log.i("LiveOps", "No valid Google Play Services found.");
            } else {

                gcmInstance = GoogleCloudMessaging.getInstance(context);
                // Empty means there is no stored id, the id was saved under an older app version,
                // or it has expired.
                String regId = getStoredRegistrationId(context);

                if (regId.isEmpty()) { // Get new registrationId

                    registerInBackground(context, getSenderId());

                } else {

                    LiveOpsLogger.log(context, "LiveOps >> PushService", "Register with GCM server alreadly! regId= " + regId, Log.DEBUG);

                    // A cached id is sent again only while the backend flag is false.
                    // getStoredRegistrationId and registerInBackground both clear that flag.
                    if (LiveOpsPrefs.getInstance().isRegisteredOnLiveOps(context) == false) {
                        sendRegistrationIdToServer(context, regId);
                    } else {
                        LiveOpsLogger.log(context, "LiveOps >> PushService", "Register with LiveOps server alreadly!", Log.DEBUG);
                    }
                }
            }

        } catch (Exception exception) {
            Log.e("LiveOps", "GCM Push message function is not supported by this device because your device does not have required GooglePlay Packages or something is wrong in Manifest File. Details: " + exception.getMessage());
        }

        // Loads a class by name only to log an error when it is absent. The push registration
        // above is unaffected either way.
        try {
            Class.forName("android.support.v4.b.i");
        } catch (Exception ex) {
            Log.e("LiveOps", "Pls include android.support.v4 library");
        }
    }

    @Override
    public void sendEvent(Context context, String ck, String sck, long receiveTime, String title, String msg) {

        // Lazy creation uses the context of whichever call comes first.
        if (trackingQueue == null) {
            trackingQueue = new PushTrackingQueue(context);
        }

        // Each event is enqueued on a new thread, so the caller does not wait on storage.
        new Thread(trackingQueue.new TrackingEnqueueTask(ck, sck, receiveTime, title, msg)).start();
    }

    @Override
    public void onResume(final Context context) {
        try {
            if (trackingQueue == null) {
                trackingQueue = new PushTrackingQueue(context);
            }

            // Sends queued tracking events on a separate thread while the rest of onResume
            // continues.
            new Thread(trackingQueue.new TrackingSendTask(context)).start();

            PushMsgStore.clearAll(context);

            // Send a newer registration id to the server after 30 seconds
            if (LiveOpsUtils.isNetworkConnected(context)) {
                // Cancelling first means several resumes within thirty seconds leave only the
                // newest scheduled update.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                updateTask = new RegistrationUpdateTask(context);
                timer.schedule(updateTask, 30 * 1000);
            }

        } catch (Exception exception) {
            Log.e("LiveOps", "Error onLiveOps Resume: " + exception.getMessage());
            exception.printStackTrace();
        }
    }

    @Override
    public void enableService(final Context context, final boolean toEnable, final BooleanCallback callback) {

        // Every outcome, failures included, is delivered to the callback through the main looper.
        // A null callback is skipped.
        if (LiveOpsUser.getCurrentUser() == null) {
            Log.d("LiveOps", "enableService failed because LiveOpsUser is null.");

            Handler h = new Handler(context.getMainLooper());
            try{
                h.post(new Runnable() {
                    public void run() {
                        if(callback != null)
                            callback.onResult(false);
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
            return;
        }

        // When the stored adid is empty and a fresh one is readable, the fresh one is persisted
        // and used from here on.
        String preAdId = LiveOpsPrefs.getInstance().getAdid(context);
        String newAdId = AdIdManager.getInstance().getAdId(context);
        if(preAdId.equals("") && !newAdId.equals("")){
            LiveOpsPrefs.getInstance().setAdid(context, newAdId);
            preAdId = newAdId;
        }


        // Fails when there is no adid at all, neither stored nor freshly read.
        if (preAdId.equals("") && newAdId.equals("")) {
            Log.d("LiveOps", "enableService failed because adid is not avaialbe");

            Handler h = new Handler(context.getMainLooper());
            try{
                h.post(new Runnable() {
                    public void run() {
                        if(callback != null)
                            callback.onResult(false);
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
            return;

        } else if (!preAdId.equals("") && !newAdId.equals("") && !preAdId.equals(newAdId)) {
            Log.d("LiveOps", "enableService failed because user changed adid");
            BackendRequestManager.getInstance().updateAdId(context, preAdId, newAdId, null);

            Handler h = new Handler(context.getMainLooper());
            try{
                h.post(new Runnable() {
                    public void run() {
                        if(callback != null)
                            callback.onResult(false);
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
            return;
        }

        // Sends the stored adid, which here equals the fresh one or is the only one available.
        BackendRequestManager.getInstance().setPushEnabled(context, preAdId, Boolean.valueOf(toEnable), new ResponseListener() {

            @Override
            public void onResult(String result, Exception error) {
                // A transport or request error reports false.
                if (error != null) {
                    Log.e("PushService", "! Exception raised : " + error.getMessage());

                    Handler h = new Handler(context.getMainLooper());
                    try {
                        h.post(new Runnable() {
                            public void run() {
                                if (callback != null)
                                    callback.onResult(false);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                else {
                    try {

                        JSONObject resultObj = new JSONObject(result);
                        // getInt throws JSONException when code is absent, and the catch below
                        // turns that into a false result.
                        final int returnCode = resultObj.getInt("code");

                        if (returnCode == 0) {  // OK
                            LiveOpsLogger.log(context, "LiveOps", "LiveOps>> GCM PushService isGcmEnable State Variable Update: From " + (!toEnable) + " to " + toEnable, Log.DEBUG);

                            Handler h = new Handler(context.getMainLooper());
                            try {
                                h.post(new Runnable() {
                                    public void run() {
                                        if (callback != null)
                                            callback.onResult(true);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            Handler h = new Handler(context.getMainLooper());

                            try {
                                h.post(new Runnable() {
                                    public void run() {
                                        // Code 8, meaning no registration on the server, still
                                        // counts as success. Every other non-zero code reports
                                        // false.
                                        if (returnCode == 8) // not exist
                                        {
                                            Log.d("LiveOpsPushService", "Expecting Enable value = " + toEnable + ". Return Code:" + returnCode + ". Registration doesn't exist on server.");

                                            if (callback != null)
                                                callback.onResult(true);

                                        } else {
                                            Log.d("LiveOpsPushService", "! Failed to enableUserPushService >> Return Code:" + returnCode);

                                            if (callback != null)
                                                callback.onResult(false);

                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                        Handler h = new Handler(context.getMainLooper());
                        try {
                            h.post(new Runnable() {
                                public void run() {
                                    if (callback != null)
                                        callback.onResult(false);
                                }
                            });
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onReferralResponse(final Context context, String result){
        try {
            if(result == null){
                Log.e("LiveOps", "LiveOpsTracer, responseResult null Error");
                return;
            }
            else
                Log.d("LiveOps", "LiveOpsTracer, getReferral response String : "+result);

            JSONObject responseResultObj = new JSONObject(result);
            if(responseResultObj.getBoolean("Result")){
                if(!responseResultObj.isNull("Data")){
                    String responseData = responseResultObj.getString("Data");
                    JSONObject dataObj = new JSONObject(responseData);
                    // getLong throws when referralKey is missing, and the update is then
                    // abandoned.
                    final long referralKey = dataObj.getLong("referralKey");

                    // Stays -1 when subreferralKey is absent or is not an integer string. For
                    // example "12" gives 12 and "abc" leaves -1.
                    long subreferralKey = -1;
                    if(dataObj.has("subreferralKey")){
                        String subReferralKeyStr = dataObj.getString("subreferralKey");

                        try{
                            subreferralKey = Integer.parseInt(subReferralKeyStr);
                        }catch(Exception e){}

                        Log.d("LiveOps", "LiveOpsTracer, callbackReferrerADBrix > subreferralKey : "+subreferralKey);
                    }

                    final long final_subreferralKey = subreferralKey;

                    // Runs the conversion update on the SDK executor after a 3000 ms delay.
                    BackgroundExecutor
                            .schedule(3000L)
                            .continueWith(new BackgroundContinuation<Void>() {
                                @Override
                                public Void doInBackground(BackgroundExecutor<Void> task) throws Exception {
                                    LiveOpsUser.updateConversion2(context, referralKey, final_subreferralKey);
                                    return null;
                                }
                            }, SdkExecutor.executor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStartSession(Context context, ResultCallback resultCallback, boolean forContactFriendTracking){
        LiveOpsLogger.log(context, "LiveOps",
                "Start session... ", Log.VERBOSE, true);
        LiveOpsReceiver.active = true;

        // Restores the persisted end time, index and start time first, so the counters survive a
        // process restart.
        lastSessionTime = LiveOpsPrefs.getInstance().getEndTimer(context);
        sessionIndex = LiveOpsPrefs.getInstance().getSessionIndex(context);
        sessionStartedAt = LiveOpsPrefs.getInstance().getStartSessionTime(context);

        // Four or more starts without an end are treated as unbalanced calls. Depth, end time and
        // index are reset, so the branch below opens index 1.
        if(sessionDepth >= 4) {
            Log.i("LiveOps", "Call startSession() continuously without endSessionn()");
            sessionDepth = 0;
            lastSessionTime = 0;
            sessionIndex = 0;
        }

        // Only the outermost start chooses between a new and a continued session. Example: with
        // the last end at 1,000,000 ms, a start at 1,100,000 gives 100,000, which is within
        // 180,000, so the index is kept. A start at 1,200,001 gives 200,001 and increments it.
        if (sessionDepth == 0) {
            if( lastSessionTime>0 ) {
                // Check if previous session has timeout
                long endDiff = SystemClock.elapsedRealtime() - lastSessionTime;
                // Both values are elapsedRealtime readings, which count from device boot. A
                // negative difference means the device rebooted since, so a new session starts too.
                if( endDiff > sessionTimeoutMillis || endDiff < 0 ) {
                    // Make new session instance to remove previous one
                    sessionStartedAt = SystemClock.elapsedRealtime();
                    sessionIndex++;
                    // Wraps back to 1 so the index never holds the int maximum.
                    if (sessionIndex == Integer.MAX_VALUE)
                        sessionIndex = 1;

                    // Create new session and log start event
                    LiveOpsLogger.log(context, "LiveOps", "New session >> Index: " + sessionIndex + " At: " + sessionStartedAt, Log.VERBOSE, true);

                } else {
                    // Session within timeout
                    LiveOpsLogger.log(context, "LiveOps", "Session continues >> Index: " + sessionIndex + " At: " + sessionStartedAt, Log.VERBOSE, true);
                }

            } else {
                // Create session with sessionId
                sessionStartedAt = SystemClock.elapsedRealtime();
                // With no recorded end time, as on a first launch or after the unbalanced-call
                // reset, a new session is always opened.
                sessionIndex++;
                // Create new session and log start event
                LiveOpsLogger.log(context, "LiveOps", "New session >> Index: " + sessionIndex + " At: " + sessionStartedAt, Log.VERBOSE, true);
            }
        }
        // Zeroed while the session is open, and saved that way below, until onEndSession records
        // the real end.
        lastSessionTime = 0;
        sessionDepth++;

        LiveOpsPrefs.getInstance().saveSessionState(context, sessionIndex, sessionStartedAt, lastSessionTime);
    }

    @Override
    public void onEndSession(final Context context){

        LiveOpsLogger.log(context, "LiveOps",
                "End session... ", Log.VERBOSE, true);
        LiveOpsReceiver.active = false;

        sessionEndedAt = SystemClock.elapsedRealtime();
        // Depth never goes below zero, so extra end calls leave it at zero.
        if( sessionDepth>0 )
            sessionDepth--;

        // Only the outermost end records the time that the next onStartSession measures the
        // timeout from. An inner end stores 0, which that method treats as having no recorded end.
        if( sessionDepth==0 ) {
            lastSessionTime = sessionEndedAt;
            LiveOpsPrefs.getInstance().setEndTimer(context, lastSessionTime);
        } else {
            lastSessionTime = 0;
            LiveOpsPrefs.getInstance().setEndTimer(context, 0L);
        }
    }

    /**
     * Does nothing for user events.
     */
    @Override
    public void onUserEvent(Context context, String s, String s1, ResultCallback resultCallback) {
    }

    @Override
    public void onSetUsn(final Context context, final String userId) {

        // The user id is saved at once; the login below runs on the SDK executor and only when no
        // user is current.
        LiveOpsPrefs.getInstance().setUserId(context, userId);

        SdkExecutor.executor.execute(new Runnable() {
            @Override
            public void run() {

                if (LiveOpsUser.getCurrentUser() == null) {
                    Log.d("LiveOps", "OnsetUsn: LiveOps User Login");

                    BooleanListener loginCallback = new BooleanListener() {
                        @Override
                        public void onResult(boolean result) {

                            if (!result) {

                                // Example: starting from a count of 0, failures one to four each
                                // retry with this same listener and the fifth stops. The count is
                                // not reset here, so later calls continue from its current value.
                                loginRetryCount++;

                                if (loginRetryCount < 5) {
                                    Log.d("LiveOps", "OnSetUsn: Retry to login >> Count = " + loginRetryCount);
                                    LiveOpsUser.login(context, userId, this);
                                }
                            }
                        }
                    };

                    LiveOpsUser.login(context, userId, loginCallback);
                }
            }
        });
    }

    /**
     * Check the validate of google play service, including
     * checking the package installation situation and the version of
     * play service supported.
     *
     * @param context
     * @return true / valid
     */
    private boolean isPlayServicesAvailable(Context context) {
        // Any result other than SUCCESS counts as unavailable, and registerPush then only logs a
        // message.
        return ConnectionResult.SUCCESS == GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(context);
    }

    /**
     * Register application with GCM service asynchronously.
     */
    private void registerInBackground(final Context context, final String senderId) {
        // Should not run on UI Thread

        SdkExecutor.executor.execute(new Runnable() {

            @Override
            public void run() {
                try {

                    // Bound to the main looper so that the listener is called on the UI thread.
                    Handler h = new Handler(context.getMainLooper());

                    if (gcmInstance == null) {
                        gcmInstance = GoogleCloudMessaging.getInstance(context);
                    }
                    Log.i("LiveOps", "Start to request to GCM server to get registration id ...");
                    // A blocking network call. Any failure lands in the catch below and is only
                    // logged; nothing here retries.
                    final String regId = gcmInstance.register(senderId);
                    Log.i("LiveOps",
                            "Get registration id successfully. Registration is "
                                    + regId);

                    if (regId != null) {
                        if (regId.equals("") == false) {

                            // Clears the backend flag first, so a fresh id is treated as not yet
                            // sent even if an older id was.
                            LiveOpsPrefs.getInstance().setRegisteredOnLiveOps(context, false);

                            // Saving the id before sending it means registerPush finds this id
                            // next time even if the send fails, and resends it then because the
                            // flag is still false.
                            storeRegistrationId(context, regId);

                            sendRegistrationIdToServer(context, regId);

                            try {
                                h.post(new Runnable() {
                                    public void run() {
                                        if (registrationIdListener != null) {
                                            registrationIdListener.onRegistrationIdReceived(regId);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("LiveOps",
                                        "mRegistrationIdEventListener Error: " + e.getMessage().toString());
                            }

                        } else {
                            Log.d("LiveOps", "Registration is empty. Try again later.");
                        }
                    } else {
                        Log.d("LiveOps", "Registration is null. Try again later.");
                    }

                } catch (Exception ex) {
                    Log.e("LiveOps", "registerInBackground Error: " + ex.getMessage());
                }
            }
        });

    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersionCode(Context context) {
        // Turns the checked lookup failure into a RuntimeException. In registerPush and
        // registerInBackground an enclosing catch logs it.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Stores the registration ID and the app versionCode in the local storage of application.
     *
     * @param registrationId registration ID
     */
    private void storeRegistrationId(Context context, String registrationId) {

        // Saving the version code lets getStoredRegistrationId discard this id after an app
        // update.
        int appVersion = getAppVersionCode(context);
        Log.i("LiveOps", "Store Registration ID in local storage");

        LiveOpsPrefs.getInstance().setAppVersion(context, appVersion);
        LiveOpsPrefs.getInstance().setGcmRegistrationId(context, registrationId);

        // LiveOps 서버에서 등록된 registrationId 만료시간 설정
        long mRequestExpireTime = System.currentTimeMillis();
        // update RegistrationId adding 7 days
        mRequestExpireTime += 604800000L;
        // isRegistrationExpired compares wall-clock time with this value.
        LiveOpsPrefs.getInstance().setRegisteredOnLiveOpsExpire(context, mRequestExpireTime);
    }

    /**
     * Gets the current registration ID for application on GCM service.
     * <p/>
     * If result is empty, the registration has expired.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    public String getStoredRegistrationId(Context context) {

        // Load registration id from local storage
        String savedGcmRegistrationId = LiveOpsPrefs.getInstance().getGcmRegistrationId(context);

        if (savedGcmRegistrationId.isEmpty()) {
            Log.i("LiveOpsPushService", "Registration not found.");
            return "";
        }

        // Check if app was updated, if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = LiveOpsPrefs.getInstance().getAppVersion(context);
        int currentVersion = getAppVersionCode(context);
        // Either condition returns an empty id, which sends registerPush back to
        // registerInBackground for a new one.
        if (registeredVersion != currentVersion || isRegistrationExpired(context)) {
            Log.i("LiveOpsPushService", "App version changed or RegistrationId on server expired");

            // Reset the registered flag so that the registration id is sent again
            SharedPreferences igaworksSp;
            SharedPreferences.Editor editor;
            // Writes the flag directly to this preference file and key; the stored id itself is
            // kept as it was.
            igaworksSp = context.getSharedPreferences("Igaworks_Liveops_Common_SharePrefs", Context.MODE_PRIVATE);
            editor = igaworksSp.edit();
            editor.putBoolean("IsRegisteredOnLiveOps", false);
            editor.commit();
            return "";
        }
        return savedGcmRegistrationId;
    }

    /**
     * Sends only once a usable adid is known. Otherwise it returns without sending, and because
     * the backend flag stays false, a later registerPush call can try again.
     */
    public void sendRegistrationIdToServer(final Context context, final String registrationId) {

        final String appKey = CoreTracker.getInstance(context).getAppKey();

        // Adid 변경여부 체크
        final String preAdId = LiveOpsPrefs.getInstance().getAdid(context);
        String newAdId = AdIdManager.getInstance().getAdId(context);

        // If the adid has changed, the backend is asked to update it and the registration is not
        // sent in this call.
        if (preAdId.equals(newAdId) == false && !preAdId.equals("") && !newAdId.equals("")) {

            BackendRequestManager.getInstance().updateAdId(context, preAdId, newAdId, null);
            Log.i("LiveOps", "sendRegistrationIdToBackend fail because of updating adid. Retry later ");
            return;
        }

        String adId = "";

        // Example: a stored "" with a fresh "x" stores and uses "x". A stored "y" with a fresh ""
        // or "y" uses "y". Both empty means the method waits for an adid.
        if (preAdId.equals("") && !newAdId.equals("")) {
            adId = newAdId;
            LiveOpsPrefs.getInstance().setAdid(context, adId);
        } else if (preAdId.equals("") && newAdId.equals("")) {
            Log.i("LiveOps", "sendRegistrationIdToBackend: waiting for adid... Retry to send registrationID later ");
            return;
        } else if (!preAdId.equals("")) {
            adId = preAdId;
        }

        if (adId == null || adId.equals("")) {
            return;
        }

        final String finalAdId = adId;

        // Waits 3000 ms, then sends on the SDK executor; the caller returns at once.
        BackgroundExecutor
                .schedule(3000L)
                .continueWith(new BackgroundContinuation<Void>() {
                    @Override
                    public Void doInBackground(BackgroundExecutor<Void> task) throws Exception {

                        BackendRequestManager.getInstance().updateRegistration(
                                context, appKey, finalAdId, registrationId, new ResponseListener() {
                                    @Override
                                    public void onResult(String result, Exception error) {
                                        if (error == null && result != null) {
                                            try {

                                                JSONObject resultObj = new JSONObject(result);
                                                int returnCode = resultObj.getInt("code");

                                                // Code 0 stores the id again, which refreshes the
                                                // saved app version and pushes the seven-day expiry
                                                // forward, then marks the id as sent. Other codes
                                                // leave the flag false, so the next registerPush
                                                // resends.
                                                if (returnCode == 0) {

                                                    storeRegistrationId(context, registrationId);
                                                    LiveOpsPrefs.getInstance().setRegisteredOnLiveOps(context, true);
                                                    Log.i("LiveOps", "Successfully registered with LiveOps server: regId = " + registrationId);
                                                }

                                            } catch (JSONException e) {
                                                Log.i("LiveOps",
                                                        "Fail to send registration Id to LiveOps Server. SDK will try again later. Error: " + e.getMessage().toString());
                                                e.printStackTrace();
                                            }

                                            return;
                                        } else {
                                            Log.i("LiveOps",
                                                    "Fail to send registration Id to LiveOps Server. SDK will try again later");
                                            return;
                                        }
                                    }
                                });

                        return null;
                    }
                }, SdkExecutor.executor);
    }


    /**
     * Checks if the registration has expired.
     */
    private boolean isRegistrationExpired(Context context) {
        // checks if the information is not stale
        long expirationTime = LiveOpsPrefs.getInstance().getRegisteredOnLiveOpsExpire(context);
        // Uses wall-clock time, unlike the session code, so changing the device clock shifts the
        // result.
        return System.currentTimeMillis() > expirationTime;
    }

    /**
     * Gets SenderId
     * <p/>
     * Sender Id is assigned by Google Cloud Console, may have multiple in one
     * project.
     *
     * @return String Sender ID
     */
    public String getSenderId() {
        // A fixed comma-separated string that registerInBackground passes unchanged to register.
        return "GCM_SENDER_ID_1,GCM_SENDER_ID_2";
    }

    /**
     * Runs once on the Timer thread thirty seconds after onResume. It sends the latest
     * registration id when that id is non-empty and differs from the stored current one. Example:
     * current "a" and latest "b" sends "b"; a latest of "" or "a" sends nothing.
     */
    class RegistrationUpdateTask extends TimerTask {

        Context context;

        public RegistrationUpdateTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {

            try {

                String currentRegId = LiveOpsPrefs.getInstance().getGcmRegistrationId(context);
                String latestRegId = LiveOpsPrefs.getInstance().getLatestRegistrationId(context);

                if (!(latestRegId.equals(currentRegId)) && !latestRegId.equals("")) {
                    Log.i("LiveOps", "Send latest registration to LiveOps Server");
                    // Only a success response stores the latest id as the current one, so a failed
                    // send is tried again at the next resume.
                    sendRegistrationIdToServer(context, latestRegId);
                }

            } catch (Exception e) {
                Log.e("SDK_QA", "UpdateRegisrationIDTask Error: " + e.getMessage());
            }
        }
    }
}
