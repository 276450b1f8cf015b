/*
 * Keeps the signed-in user and related state in static fields. login first checks the advertising
 * id, then on SdkExecutor asks for ad info and calls the backend login. It builds currentUser and
 * a separate snapshot, cachedUserData, from the returned "user" JSON. Next it records default
 * targeting values in SharedPreferences and calls saveTargetData. saveTargetData sends only the
 * stored entries that differ from the snapshot, and refreshes the snapshot after a successful
 * reply. updateConversion2 sends conversion keys and saves them to a retry store on any failure.
 * The two static flags allow only one login and one save in flight at a time.
 */
package com.igaworks.liveops.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.igaworks.core.AdIdClient;
import com.igaworks.core.DeviceManager;
import com.igaworks.identity.AdIdManager;
import com.igaworks.liveops.pushservice.BooleanListener;
import com.igaworks.liveops.storage.ConversionRetryStore;
import com.igaworks.liveops.storage.LiveOpsPrefs;
import com.igaworks.liveops.tracking.BackendRequestManager;
import com.igaworks.liveops.tracking.ResponseListener;
import com.igaworks.liveops.util.LiveOpsLogger;
import com.igaworks.SdkExecutor;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveOpsUser extends LiveOpsObject {

    /**
     * Replaced only when a backend login reply parses.
     */
    private static LiveOpsUser currentUser;
    /**
     * The user JSON as the server last had it, parsed separately so that puts on currentUser do
     * not change it. collectTargetData compares against this snapshot, not against currentUser.
     */
    private static JSONObject cachedUserData;

    /**
     * True from the start of the backend login request until its reply is handled. A second login
     * reaching that point in the meantime returns without calling its listener.
     */
    private static boolean loggingIn = false;
    /**
     * True while a target-data save request is pending. Every early exit in saveTargetData clears
     * it again.
     */
    private static boolean savingTargetData = false;


    public LiveOpsUser() {
        super("_User");
    }

    public static LiveOpsUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Returns an empty string when no user is logged in, since the null dereference is caught, or
     * when the user JSON has no sessionId.
     */
    public static String getSessionId() {
        String sessionId = "";
        try {
            sessionId = currentUser.getString("sessionId");
        } catch (Exception e) {
            Log.d("LiveOpsUser", "! Exeption raised: " + e.getMessage());
        }
        return sessionId;
    }

    /**
     * The stored adid and the freshly read one decide the path. If both are set and differ, the
     * keys are kept for retry, an id update is requested, and the method returns. If both are
     * empty, the keys are kept for retry and the method returns. If only the fresh one is set, it
     * is stored and used. Otherwise the stored adid is sent, including when the fresh one is
     * empty. For example, stored "" and fresh "X" gives "X", which is saved and sent.
     */
    public static void updateConversion2(final Context context, final long conversionKey, final long subConversionKey) {
        String adid = LiveOpsPrefs.getInstance().getAdid(context);
        String tempAdid = AdIdManager.getInstance().getAdId(context);

        // check to see if adid is updated.
        if (!adid.equals(tempAdid) && !adid.equals("") && !tempAdid.equals("")) {
            ConversionRetryStore.getInstance().saveRetry(context, conversionKey, subConversionKey);
            BackendRequestManager.getInstance().updateAdId(context, adid, tempAdid, null);
            Log.i("LiveOps", "Update adid. Retry to call updateConversion() later ");
            ConversionRetryStore.getInstance().saveRetry(context, conversionKey, subConversionKey);
            return;
        }
        // ad id is still empty..
        if (adid.equals("") && tempAdid.equals("")) {
            ConversionRetryStore.getInstance().saveRetry(context, conversionKey, subConversionKey);
            Log.i("LiveOps", "google_ad_id is not availabe yet. Retry to call updateConversion() later ");
            return;
        }
        // store the new adid when none is saved yet
        if (adid.equals("") && !tempAdid.equals("")) {
            LiveOpsPrefs.getInstance().setAdid(context, tempAdid);
            adid = tempAdid;
        }
        final String deviceKey = DeviceManager.getInstance(context).getDeviceKey(context);
        String currentUserId = LiveOpsPrefs.getInstance().getUserId(context);
        String tempAppKey = "";
        try {
            // The first app-key entry is preferred and the second is the fallback. If neither
            // exists, or there is no meta-data at all, a RuntimeException reaches the caller.
            // Backend failures, by contrast, only save a retry.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if(ai.metaData != null){
                if(ai.metaData.containsKey("adbrix_app_key")){
                    tempAppKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
                } else if (ai.metaData.containsKey("igaworks_app_key")){
                    tempAppKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
                } else {
                    throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
                }
            }
            else{
                throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
        }
        // The reply's "code" decides the outcome. A code of 0 clears the retry store. A transport
        // error, a nonzero code or an unparsable body saves these keys for retry.
        BackendRequestManager.getInstance().updateConversion(context, tempAppKey, deviceKey, adid, currentUserId, conversionKey, subConversionKey, new ResponseListener() {
            @Override
            public void onResult(String response, Exception e) {
                if (e != null) {
                    Log.e("LiveOpsUser", "! Failed to updateConversion: " + e.toString());
                    ConversionRetryStore.getInstance().saveRetry(context, conversionKey, subConversionKey);
                    return;
                }
                try {
                    JSONObject resultJson = new JSONObject(response);
                    if (resultJson.getInt("code") == 0) {
                        Log.d("LiveOpsUser", "! Successfully updated Conversion Info. " + response);
                        ConversionRetryStore.getInstance().clearCache(context);
                    } else {
                        Log.e("LiveOpsUser", "! Failed to updateConversion: " + response);
                        ConversionRetryStore.getInstance().saveRetry(context, conversionKey, subConversionKey);
                    }
                } catch (JSONException e1) {
                    Log.e("LiveOpsUser", "! Failed to updateConversion: " + e1.toString());
                    ConversionRetryStore.getInstance().saveRetry(context, conversionKey, subConversionKey);
                }
            }
        });
    }

    /**
     * Asynchronous login. The listener gets true after the user and targeting data are set up, and
     * false on each failure path the code reaches. Returns before any network reply.
     */
    public static void login(final Context context, final String userId, final BooleanListener listener) {
        String adid = LiveOpsPrefs.getInstance().getAdid(context);
        String tempAdid = AdIdManager.getInstance().getAdId(context);

        /*
         * Check to see if adid is updated.
         * If adid is updated, call update adid api.
         * If not, or fail to get ad id, just keep going.
         */
        if (!adid.equals(tempAdid) && !adid.equals("") && !tempAdid.equals("")) {
            // On a successful id update, login starts again from the top with the same arguments,
            // so the id comparison runs once more. If the update fails, the listener gets false.
            BackendRequestManager.getInstance().updateAdId(context, adid, tempAdid, new BooleanListener() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        LiveOpsUser.login(context, userId, listener);
                    } else {
                        if (listener != null) {
                            listener.onResult(false);
                        }
                    }
                }
            });
            Log.i("LiveOps", "Login fail because of updating adid. Retry later ");
            return;
        }

        // Fills an empty stored adid. Further down, the id from requestAdInfo overwrites it in any
        // case.
        if (adid.equals("") && !tempAdid.equals("")) {
            LiveOpsPrefs.getInstance().setAdid(context, tempAdid);
        }

        final String deviceKey = DeviceManager.getInstance(context).getDeviceKey(context);

        // An empty device key is only logged, and login goes on with the advertising id.
        if (deviceKey.equals("")) {
            LiveOpsLogger.writeLog(context, "LiveOps", "Login with adid only", 3, true);
        }

        // The request runs on SdkExecutor.executor. The id from requestAdInfo is the one stored
        // and sent, and it overwrites the saved adid.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    DeviceManager.getInstance(context).requestAdInfo(context, new AdIdClient.Callback() {
                        @Override
                        public void onAdInfo(AdIdClient.AdInfo adInfo) {
                            try {
                                // A null adInfo ends the login with false and no request.
                                if (adInfo != null) {

                                    if(loggingIn){
                                        LiveOpsLogger.log(context, "LiveOps", "login already called.", 3);
                                        return;
                                    }
                                    loggingIn = true;

                                    LiveOpsPrefs.getInstance().setAdid(context, adInfo.getId());
                                    BackendRequestManager.getInstance().login(context, deviceKey, adInfo.getId(), userId, new ResponseListener() {
                                        @Override
                                        public void onResult(String response, Exception e) {
                                            if (e != null) {
                                                Log.e("LiveOpsUser", "Exception raised: " + e.getMessage());
                                                loggingIn = false;
                                                if (listener != null) {
                                                    listener.onResult(false);
                                                }
                                                return;
                                            }

                                            try {
                                                // The reply must contain a "user" object. Without
                                                // it, the catch below reports false.
                                                JSONObject jsonUser = new JSONObject(response).getJSONObject("user");
                                                currentUser = new LiveOpsUser();
                                                currentUser.update(context, jsonUser);
                                                // A copy made by reparsing, so the snapshot holds
                                                // the server's values while the targeting code below
                                                // changes currentUser.
                                                cachedUserData = new JSONObject(jsonUser.toString());



                                                LiveOpsLogger.writeLog(context, "LiveOpsUser", "login succeded: " + currentUser.getString("objectId"), 2, false);

                                                // 기본적으로 사용할 타겟팅 정보
                                                try{

                                                    // country
                                                    String gp1 = Locale.getDefault().getCountry();
                                                    // Country is written when missing, empty or
                                                    // different from the device locale. For example,
                                                    // server "KR" and locale "US" stores "US" in
                                                    // preferences and on currentUser. saveTargetData
                                                    // still sends it, because the snapshot holds "KR".
                                                    if(!currentUser.has("gp1") || currentUser.getString("gp1") == null || currentUser.getString("gp1").equals("") || !currentUser.getString("gp1").equals(gp1)){
                                                        setTargetData(context, "gp1", gp1);
                                                        currentUser.putString("gp1", gp1);
                                                    }

                                                    // language
                                                    String gp4 = Locale.getDefault().getLanguage();
                                                    // Language follows the same rule as country,
                                                    // compared with Locale.getDefault().getLanguage().
                                                    if(!currentUser.has("gp4") || currentUser.getString("gp4") == null || currentUser.getString("gp4").equals("") || !currentUser.getString("gp4").equals(gp4)){
                                                        setTargetData(context, "gp4", gp4);
                                                        currentUser.putString("gp4", gp4);
                                                    }

                                                    // device model
                                                    if(!currentUser.has("gp5") || currentUser.getString("gp5") == null || currentUser.getString("gp5").equals("")){
                                                        String device = "";
                                                        if (Build.MODEL != null && !Build.MODEL.equalsIgnoreCase(""))
                                                            device = Build.MODEL;
                                                        if (!device.equals("")) {
                                                            setTargetData(context, "gp5", device);
                                                            currentUser.putString("gp5", device);
                                                        }
                                                    }


                                                    // os
                                                    if(!currentUser.has("gp7") || currentUser.getString("gp7") == null || currentUser.getString("gp7").equals("") || !currentUser.getString("gp7").equals("android")){
                                                        setTargetData(context, "gp7", "android");
                                                        currentUser.putString("gp7", "android");
                                                    }


                                                    // os version
                                                    if((!currentUser.has("ap10") || currentUser.getString("ap10") == null || currentUser.getString("ap10").equals("")) && Build.VERSION.RELEASE != null && !Build.VERSION.RELEASE.equalsIgnoreCase("")){
                                                        String ap10 = "a_" + Build.VERSION.RELEASE;
                                                        setTargetData(context, "ap10", ap10);
                                                        currentUser.putString("ap10", ap10);
                                                    }


                                                }catch (Exception e2){
                                                    Log.w("LiveOps", "Targeting data -Internal error: " + e2.getMessage());
                                                    e2.printStackTrace();
                                                }
                                                // Sends every stored preference that differs from
                                                // the snapshot, which includes any value set before
                                                // this login.
                                                saveTargetData(context);
                                                loggingIn = false;

                                                if (listener != null) {
                                                    listener.onResult(true);
                                                }

                                            } catch (Exception e1) {
                                                Log.e("LiveOpsUser", "Exception raised while set staticUser: " + e1.getMessage());
                                                loggingIn = false;
                                                if (listener != null) {
                                                    listener.onResult(false);
                                                }
                                            }

                                            // Clears the flag once more after the listener has
                                            // run, on both outcomes.
                                            loggingIn = false;
                                        }
                                    });
                                } else {
                                    Log.e("LiveOpsUser", "LiveOpsUser login failed due to empty adInfo");
                                    loggingIn = false;
                                    if (listener != null) {
                                        listener.onResult(false);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                loggingIn = false;
                                if (listener != null) {
                                    listener.onResult(false);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e("LiveOps", "Error: " + e.getMessage().toString());
                    loggingIn = false;
                    if (listener != null) {
                        listener.onResult(false);
                    }
                }
            }
        };

        SdkExecutor.executor.execute(r);
    }

    /**
     * Sends changed targeting values to the backend. Nothing is sent before a login has set both
     * currentUser and the snapshot.
     */
    public static void saveTargetData(final Context context){
        if(currentUser == null){
            Log.i("LiveOps", "Can not send Target data to LiveOps now. LiveOpsUser is null");
            return;
        }

        if(cachedUserData == null){
            Log.i("LiveOps", "Can not send Target data to LiveOps now. LiveOpsUser is null");
            return;
        }

        // A call made while a save is pending returns at once. Its changes stay in preferences and
        // go out on the next call, because the difference is computed again each time.
        if(savingTargetData){
            LiveOpsLogger.log(context, "LiveOps", "LiveOpsUser.savingTargetData() was already called.", 3);
            return;
        }

        savingTargetData = true;

        try{
            // Besides building the payload, this also writes the changed values into currentUser.
            final JSONObject targetData = collectTargetData(context);

            if(targetData == null){
                savingTargetData = false;
                return;
            }

            // Nothing differs from the snapshot, so no request is made.
            if(targetData.length() < 1){
                savingTargetData = false;
                return;
            }

            ResponseListener sl = new ResponseListener() {
                @Override
                public void onResult(String response, Exception e) {
                    if(e != null){
                        Log.e("LiveOpsUser", "! Failed to set targeting data: " + targetData.toString());
                    } else {
                        LiveOpsLogger.log(context, "LiveOpsUser", "Targeting data is successfully set: " + targetData.toString(), 3);
                        if(currentUser != null){
                            try {
                                // On success the snapshot is rebuilt from currentUser, so the
                                // values just sent are not sent again. After a failure the
                                // snapshot stays the same, and the next call resends them.
                                cachedUserData = new JSONObject(currentUser.getData().toString());
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                Log.e("LiveOps", "@saveTargetData >> Error: " + e1.getMessage().toString());
                            }
                        }

                    }
                    // Cleared on success and on failure.
                    savingTargetData = false;
                }
            };

            try {
                String adid = LiveOpsPrefs.getInstance().getAdid(context);
                String tempAdid = AdIdManager.getInstance().getAdId(context);
                // Same adid choice as elsewhere: fill an empty stored id from the fresh one. The
                // save is skipped only when both are empty.
                if (adid.equals("") && !tempAdid.equals("")) {
                    LiveOpsPrefs.getInstance().setAdid(context, tempAdid);
                    adid = tempAdid;
                }

                if (adid.equals("") && tempAdid.equals("")) {
                    Log.d("LiveOps", "@saveTargetData : adid is not avaialbe");
                    savingTargetData = false;
                    return;
                }
                BackendRequestManager.getInstance().saveUser(context, adid, targetData, sl);
            } catch (Exception e) {
                Log.e("LiveOpsUser", "Exception raised while set setTargetingData: " + e.getMessage());
                savingTargetData = false;
            }


        }catch (Exception e){
            Log.e("LiveOps", "Fail to saveTargetData >> " + e.getMessage().toString());
            savingTargetData = false;
        }
    }

    /**
     * Stores the value locally only. It is not sent until saveTargetData runs. A null or empty key
     * is ignored.
     */
    public static void setTargetData(Context context, String key, String value){
        try{

            if(key == null || key.equals("")){
                return;
            }


            updateTargetDataToPrefs(context, key, value);

        }catch (Exception e){
            Log.e("LiveOpsUser", "Exception raised while set setTargetingData: " + e.getMessage());
        }
    }


    /**
     * Only String, Integer, Long, Float and Boolean values are written, and any other type leaves
     * the key unchanged. commit writes synchronously, so collectTargetData sees the value right
     * away.
     */
    private static void updateTargetDataToPrefs(Context context, String key, Object value){
        LiveOpsLogger.writeLog(context, "LiveOps", "@updateTargetData2SP: key = " + key + " ,value = " + value, 3, true);
        SharedPreferences sp = context.getSharedPreferences("Igaworks_Liveops_UserTargetData_SP", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if(value instanceof String){
            editor.putString(key, (String)value);
        } else if(value instanceof Integer){
            editor.putInt(key, (Integer)value);
        } else if(value instanceof Long){
            editor.putLong(key, (Long)value);
        } else if(value instanceof Float){
            editor.putFloat(key, (Float)value);
        } else if(value instanceof Boolean){
            editor.putBoolean(key, (Boolean)value);
        }
        editor.commit();
    }

    /**
     * Builds the payload from every stored preference whose key is missing from the snapshot or
     * whose value differs from it. Each included value is also copied onto currentUser. A snapshot
     * value that cannot be read as the preference's type throws JSONException, which makes the
     * whole result null and stops the save.
     */
    private static JSONObject collectTargetData(Context context){

        JSONObject targetingData = new JSONObject();
        SharedPreferences sp = context.getSharedPreferences("Igaworks_Liveops_UserTargetData_SP", Context.MODE_PRIVATE);
        Map<String, ?> targetDataMap = sp.getAll();

        try{

            Iterator it = targetDataMap.entrySet().iterator();

            while (it.hasNext()) {
                Object value = null;
                String key;

                Map.Entry pairs = (Map.Entry)it.next();
                value = pairs.getValue();

                key = (String)pairs.getKey();

                if(value instanceof String){

                    if(cachedUserData.has(key) == true){
                        // getString returns a non-string snapshot value in string form, so a
                        // cached number 5 and a stored "5" count as equal.
                        if(!cachedUserData.getString(key).equals(value)){
                            targetingData.put(key, value);
                            if(getCurrentUser() != null){
                                getCurrentUser().putString(key, (String)value);
                            }
                        }
                    }
                    else{
                        targetingData.put(key, value);
                        if(getCurrentUser() != null){
                            getCurrentUser().putString(key, (String)value);
                        }
                    }

                } else if(value instanceof Integer){

                    if(cachedUserData.has(key) == true){
                        if(cachedUserData.getInt(key) != (Integer)value){
                            targetingData.put(key, value);
                            if(getCurrentUser() != null){
                                getCurrentUser().putObject(key, value);
                            }
                        }
                    }
                    else{
                        targetingData.put(key, value);
                        if(getCurrentUser() != null){
                            getCurrentUser().putObject(key, value);
                        }
                    }

                } else if(value instanceof Long){

                    if(cachedUserData.has(key) == true){
                        if(cachedUserData.getLong(key) != (Long)value){
                            targetingData.put(key, value);
                            if(getCurrentUser() != null){
                                getCurrentUser().putObject(key, value);
                            }
                        }
                    }
                    else{
                        targetingData.put(key, value);
                        if(getCurrentUser() != null){
                            getCurrentUser().putObject(key, value);
                        }
                    }
                } else if(value instanceof Float){

                    // Converting through the float's string keeps its short decimal form. For
                    // example, 0.1f becomes "0.1" and then the double 0.1, which can equal the 0.1
                    // parsed from the server JSON. Plain widening would give 0.10000000149011612
                    // and always count as changed.
                    BigDecimal decimalValue = new BigDecimal(String.valueOf(value));
                    double doubleValue = decimalValue.doubleValue();
                    if(cachedUserData.has(key) == true){
                        if(cachedUserData.getDouble(key) != doubleValue){
                            targetingData.put(key, doubleValue);
                            if(getCurrentUser() != null){
                                getCurrentUser().putObject(key, doubleValue);
                            }
                        }
                    }
                    else{
                        targetingData.put(key, doubleValue);
                        if(getCurrentUser() != null){
                            getCurrentUser().putObject(key, doubleValue);
                        }
                    }

                } else if(value instanceof Boolean){

                    if(cachedUserData.has(key) == true){
                        if(cachedUserData.getBoolean(key) != (Boolean)value){
                            targetingData.put(key, value);
                            if(getCurrentUser() != null){
                                getCurrentUser().putObject(key, value);
                            }
                        }
                    }
                    else{
                        targetingData.put(key, value);
                        if(getCurrentUser() != null){
                            getCurrentUser().putObject(key, value);
                        }
                    }
                }

            }

        }catch (JSONException e){
            e.printStackTrace();
            return null;
        }

        return targetingData;
    }
}
