/*
 * Declares the push actions the app calls: registering, recording a received message, handling a
 * resume, and toggling push with a result callback.
 */
package com.igaworks.liveops.pushservice;

import android.content.Context;

public interface LiveOpsPushApi {

    public void registerPush(Context context);

    public void sendEvent(Context context, String ck, String sck, long receiveTime, String title, String msg);

    public void onResume(Context context);

    public void enableService(Context context, boolean toEnable, BooleanCallback callback);
}
