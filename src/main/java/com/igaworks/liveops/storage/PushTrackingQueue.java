/*
 * Queues push tracking events as JSON strings in a private SharedPreferences file keyed by ck, and
 * sends them in the background. TrackingEnqueueTask stores a new event with retry_time 0.
 * TrackingSendTask walks the stored entries, cancels the notification whose id matches a numeric
 * key, drops unreadable, expired or over-limit events and hands the rest to TrackingManager.
 * Replies either remove an event or bump its retry_time through incrementRetry. Both tasks take
 * the same one-permit fair Semaphore, and the static sending flag, shared by every instance, stops
 * a second send pass from starting while one runs.
 */
package com.igaworks.liveops.storage;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.igaworks.liveops.util.LiveOpsUtils;
import com.igaworks.liveops.pushservice.StringPairListener;
import com.igaworks.liveops.tracking.TrackingManager;
import com.igaworks.liveops.util.LiveOpsLogger;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public class PushTrackingQueue {

    /**
     * A send pass holds the one permit for its whole loop, including the final one-minute wait, so
     * enqueue tasks on this instance wait until the pass ends.
     */
    private Semaphore lock;
    private SharedPreferences prefs;
    /**
     * Static, so it is shared across all queues; it is set at the start of a send pass and cleared
     * when the network is down, after the last counted entry, or in that pass's finally block.
     */
    public static boolean sending = false;

    public PushTrackingQueue(Context context) {
        prefs = context.getSharedPreferences("LiveOpsTrackingSP",Context.MODE_PRIVATE);
        lock = new Semaphore(1, true);
    }

    /**
     * commit writes synchronously; a failure is printed and swallowed.
     */
    protected synchronized void removeEvent(String key) {
        SharedPreferences.Editor editor;
        try {
            editor = prefs.edit();
            editor.remove(key);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no event is stored under key.
     */
    protected synchronized String getEvent(String key) {
        return prefs.getString(key,null);
    }

    /**
     * Replaces any event already stored under the same key.
     */
    protected synchronized void putEvent(String key, JSONObject obj) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key,obj.toString());
        editor.commit();
    }

    /**
     * Adds one to retry_time and writes the event back; an event that can't be parsed or lacks
     * retry_time is removed instead. With the limit in TrackingSendTask, a new event at retry 0 is
     * sent at most six times: after six failed replies it holds 6 and the next pass drops it.
     */
    private synchronized void incrementRetry(String key) {
        try {
            String objJSON = getEvent(key);
            JSONObject obj = new JSONObject(objJSON);
            int tries = obj.getInt("retry_time");
            tries += 1;
            obj.put("retry_time", tries);
            putEvent(key, obj);
        } catch (JSONException e) {
            removeEvent(key);
            Log.e("LiveOps", "completeTrackingSession Error:" + e.getMessage());
            e.printStackTrace();
        }
    }

    public class TrackingSendTask implements Runnable {
        
        private Context context;
        
        public TrackingSendTask(Context context) {
            this.context = context;
        }
        
        public void run() {
            boolean started = false;
            boolean locked = false;
            try {

                Map<String, ?> map = prefs.getAll();
                int size = map.size();
                // An empty queue returns before the flag or the lock is touched, so finally has
                // nothing to undo.
                if(size == 0) {
                    return;
                }
                // Another pass is running; this one leaves without setting started, so its finally
                // won't clear the other pass's flag.
                if(sending) {
                    LiveOpsLogger.log(context, "LiveOps", "Skip >> onSendTracking: " + sending, 2, true);
                    
                    return;
                }                
                sending = true;                
                // started and locked record what this pass owns, for the finally block.
                started = true;
                lock.acquire();           
                locked = true;
                // i counts entries that reach the end of the loop body; when it equals size, the
                // pass waits a minute before clearing sending.
                int i=0;
                Set<? extends Entry<String, ?>> set = map.entrySet();
                for(Iterator<? extends Entry<String, ?>> it = set.iterator();it.hasNext();){
                    Entry<String, ?> entry = it.next();
                    String key = entry.getKey();
                    // putEvent stores only strings, so the cast matches entries this class wrote;
                    // a null value is removed below.
                    String value = (String) entry.getValue();

                    try {
                   	 NotificationManager notificationManager =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                   	 // The key doubles as the notification id; a non-numeric key throws here and
                   	 // is ignored, and tracking still goes ahead.
                   	 int id = Integer.parseInt(key);
                   	 notificationManager.cancel(id);

                    } catch (Exception e) {
                   	 e.printStackTrace();
                    }

                    // Skipped or dropped requests still count towards the processed total
                    tracking:
                    if (LiveOpsUtils.isNetworkConnected(context)) {
                        
                        // Each break tracking lands on the ++i check below, while the continue
                        // paths (unreadable JSON and no network) skip it and leave i unchanged.
                        if (value != null) {
                            String ck = "";
                            String sck = "";
                            long receiveTime = -1l;             
                            int retryTime = 0;

                            try {
                                JSONObject json = new JSONObject(value);
                                ck = json.getString("ck");
                                sck = json.getString("sck");
                                receiveTime = json.getLong("receive_time");
                                retryTime = json.getInt("retry_time");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                removeEvent(key);
                                LiveOpsLogger.log(context, "LiveOps", "Can't rebuild push tracking request, remove from queue and return", 2, false);
                                continue;
                            }
                            
                            // Over the limit means retry_time is 6 or more; the event is removed
                            // without being sent.
                            if(retryTime > 5){
                                removeEvent(key);
                                LiveOpsLogger.log(context, "LiveOps", "Skip tracking event >> Reason: Retry number is more than: " + retryTime, 2, true);
                                break tracking;
                            }
                            
                            Date currentDate = new Date();
                            long timeDiff = 86400000l; // one day
                            // An event expires once more than 86400000 ms (24 h) have passed since
                            // receive_time, so one received at 1,000,000 ms is dropped on any pass
                            // after 87,400,000 ms; an empty ck or sck is dropped the same way.
                            if (ck.equals("") || sck.equals("") || currentDate.getTime() > (receiveTime + timeDiff)) {
                                removeEvent(key);
                                LiveOpsLogger.log(context, "LiveOps", "Skip tracking event >> Reason: Expiration" + retryTime, 2, true);
                                break tracking;
                            }

                            // Only ResultCode 1 in the reply removes the event; any other code, a
                            // missing code, a null or empty reply, or a parse failure bumps
                            // retry_time for the key passed as prev.
                            TrackingManager.getInstance().sendPushTracking(context, ck, sck, new StringPairListener() {
                                @Override
                                public void onResult(String prev, String response) {
                                    try{
                                        if(response != null && !response.equals("")) {

                                            JSONObject resultJSON = new JSONObject(response);
                                            
                                            if(resultJSON.has("ResultCode") && resultJSON.getInt("ResultCode") == 1) {
                                                removeEvent(prev);
                                                LiveOpsLogger.log(context, "LiveOps","LiveOps Push tracking response result : " + response, 3, true);
                                            } else {
                                                incrementRetry(prev);
                                            }
                                        } else {
                                            incrementRetry(prev);
                                            Log.e("LiveOps", "push tracking responseResult null Error");
                                        }                                        
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        incrementRetry(prev);
                                        LiveOpsLogger.log(context, "IGAW_QA", e.getMessage(), 0);    
                                    }    
                                }
                            });
                        } else {
                            removeEvent(key);
                            LiveOpsLogger.log(context, "LiveOps", "Null push tracking request", 2, true);
                            break tracking;
                        }

                        try {
                            // Spaces requests 500 ms apart.
                            Thread.sleep(500);
                        } catch (InterruptedException e) { }
                    } else {
                        // Offline: the flag is cleared and the entry is skipped without a request,
                        // while the lock stays held until finally.
                        sending = false;
                        continue;
                    }
                    
                    // After the size-th counted entry, the pass sleeps 60 s while still holding
                    // the lock and the flag, so no other pass starts and enqueue tasks wait during
                    // that minute.
                    if(++i == size) {
                        try {
                            Thread.sleep(60000);
                            sending = false; 
                            LiveOpsLogger.log(context, "LiveOps", "Finished push tracking >> " + "onSendTracking: " + sending, 2, true);
                        } catch (InterruptedException e) { }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("LiveOps", "Error: " + e.getMessage());
            } finally {
                // Only the pass that took the lock releases it, and only the pass that set the
                // flag clears it.
                if (locked)
                    lock.release();
                if (started)
                    sending = false;
            }
        }
    }
    
    /**
     * Adds one event to the queue under the same lock that a send pass holds.
     */
    public class TrackingEnqueueTask implements Runnable {
        private String ck = null;
        private String sck = null;
        private String title = "";
        private String msg = "msg";
        private long receiveTime = -1l;

        public TrackingEnqueueTask(String ck, String sck, long receiveTime, String title, String msg) {
            this.ck = ck;
            this.sck = sck;
            this.receiveTime = receiveTime;
            this.title = title;
            this.msg = msg;
        }

        public void run() {
            try {
                // Blocks while a send pass holds the lock, so a new event is not written during a
                // pass.
                lock.acquire();
                
                JSONObject obj = new JSONObject();
                try {
                    obj.put("ck", ck);
                    obj.put("sck", sck);
                    obj.put("receive_time", receiveTime);
                    obj.put("title", title);
                    obj.put("msg", msg);
                    // New events start at 0 tries; incrementRetry raises this count after each
                    // failed reply.
                    obj.put("retry_time", 0);                        
                } catch (JSONException e) {
                    Log.e("LiveOps", "Failed creating push tracking event for queueing");
                    e.printStackTrace();
                    // Returning here still runs finally, which releases the lock.
                    return;
                }
                // Stored under ck, so a second event with the same ck replaces the first.
                putEvent(ck, obj);
            } catch (InterruptedException e) {
                Log.e("LiveOps", "Interrupted adding event to push tracking queue");
                e.printStackTrace();
            } finally {
                // Runs on every exit path from the try block.
                lock.release();
            }
        }
    }
}
