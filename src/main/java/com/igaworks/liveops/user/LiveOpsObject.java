/*
 * A record with a class name, an object id and a JSONObject of fields. The put methods write
 * single fields into that JSON. update swaps in a whole JSON object received from elsewhere and
 * takes the id from its "objectId" field.
 */
package com.igaworks.liveops.user;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveOpsObject {

    private String objectId = "";
    private String className = "";
    private JSONObject unusedData = new JSONObject();
    private JSONObject data = new JSONObject();

    public LiveOpsObject(String className) {
        this.className = className;
    }

    public void putObject(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("ACME_LiveOps >> LiveOpsObject >> put", "Invalid input value!");
        }
    }

    public void putString(String key, String value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("ACME_LiveOps >> LiveOpsObject >> put", "Invalid input value!");
        }
    }

    /**
     * Throws when the key is absent. A non-string value is returned in its string form.
     */
    public String getString(String key) throws JSONException {
        return data.getString(key);
    }

    public boolean has(String key) {
        return data.has(key);
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void update(Context context, JSONObject data) {
        try {
            // The id is read first. If "objectId" is missing, the exception skips the assignment
            // below and the object keeps its old id and data.
            this.setObjectId(data.getString("objectId"));
            // The caller's JSONObject itself is kept, not a copy, so later puts also change it.
            this.data = data;
        } catch (Exception e) {
            Log.e("LiveOpsObject", "! Exception Raised: " + e.getMessage());
        }
    }

    public JSONObject getData() {
        // Returns the live JSON, not a copy.
        return data;
    }
}
