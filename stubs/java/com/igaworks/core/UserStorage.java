package com.igaworks.core;

import android.content.Context;

/**
 * Stand-in for the common SDK's user store: the adbrix user number it keeps, 0 until the SDK has
 * been given one.
 */
public class UserStorage {
    private static UserStorage instance;
    private final Context context;

    private UserStorage(Context context) {
        this.context = context;
    }

    public static synchronized UserStorage getInstance(Context context) {
        if (instance == null) {
            instance = new UserStorage(context);
        }
        return instance;
    }

    public long getAdbrixUserNo() {
        return context.getSharedPreferences("igaw_common_user", Context.MODE_PRIVATE).getLong("adbrix_user_no", 0L);
    }
}
