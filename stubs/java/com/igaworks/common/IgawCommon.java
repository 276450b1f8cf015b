package com.igaworks.common;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the common SDK's entry object: it keeps the application context and the
 * listeners that plug-ins register for its session and user callbacks.
 */
public class IgawCommon {
    private static Context appContext;
    private final List<Object> listeners = new ArrayList<Object>();

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public synchronized void addListener(Object listener) {
        listeners.add(listener);
    }
}
