/*
 * Keeps received push messages in the private SharedPreferences file pushMsgList, one JSON string
 * per campaign key holding the keys, receive time, title and body. addMessage writes synchronously
 * and also remembers the key in memory for getLastKey. getMessageList reads every stored string
 * back, and clearAll empties the file later on the shared SdkExecutor.
 */
package com.igaworks.liveops.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.igaworks.SdkExecutor;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMsgStore {
    /**
     * Held only in memory: it is empty until addMessage runs in this process, and clearAll does
     * not reset it.
     */
    private static String lastKey = "";

    public static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences("pushMsgList", Context.MODE_PRIVATE);
    }

    public synchronized static void addMessage(Context ctx, String key, String subCampaignKey, long receivedTime, String title, String msg) {
        // Set before the JSON is built, so it changes even when building fails and nothing is
        // saved.
        lastKey = key;
        JSONObject json = new JSONObject();
        try {
            json.put("ck", key);
            json.put("sck", subCampaignKey);
            json.put("receive_time", receivedTime);
            json.put("title", title);
            json.put("msg", msg);
        } catch (JSONException e) {
            Log.e("LiveOps", "Failed addPushMsg2List. "+e.getMessage());
            e.printStackTrace();
            return;
        }
        SharedPreferences.Editor editor = getPrefs(ctx).edit();
        // The campaign key is the preference key, so a second message for the same key replaces
        // the first.
        editor.putString(key, json.toString());
        editor.commit();
    }

    public static ArrayList<String> getMessageList(Context ctx) {
        try {
            SharedPreferences prefs = getPrefs(ctx);
            Collection<?> list = prefs.getAll().values();
            // Values come out in whatever order the map returns them, not the order they were
            // added; any exception gives an empty list instead.
            return new ArrayList<String>((Collection<String>) list);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LiveOps", "getPushMsgList Error: " + e.getMessage());
            return new ArrayList<String>();
        }
    }

    public static void clearAll(final Context ctx) {
        SdkExecutor.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences.Editor editor = getPrefs(ctx).edit();
                    editor.clear();
                    // apply queues the disk write, so the task can finish before the file is
                    // written; any error is printed and dropped.
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public synchronized static String getLastKey() {
        return lastKey;
    }

}
