package com.google.android.gms.common;

/**
 * Stand-in for Google Play Services' availability results (not served by a public registry).
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
