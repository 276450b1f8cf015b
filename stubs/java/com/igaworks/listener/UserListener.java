package com.igaworks.listener;

import android.content.Context;

import com.igaworks.core.ResultCallback;

/**
 * Stand-in for the common SDK's user callbacks to a registered plug-in: login (usn), install
 * referral answer and user events.
 */
public interface UserListener {
    void onSetUsn(Context context, String userId);

    void onReferralResponse(Context context, String result);

    void onUserEvent(Context context, String name, String value, ResultCallback resultCallback);
}
