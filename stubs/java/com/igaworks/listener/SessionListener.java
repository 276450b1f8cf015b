package com.igaworks.listener;

import android.content.Context;

import com.igaworks.core.ResultCallback;

/**
 * Stand-in for the common SDK's session callbacks to a registered plug-in.
 */
public interface SessionListener {
    void onStartSession(Context context, ResultCallback resultCallback, boolean forContactFriendTracking);

    void onEndSession(Context context);
}
