package com.igaworks.tracking.impression;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad service's impression reporting: it keeps the impressions it is given.
 */
public class ImpressionReporter {
    private static ImpressionReporter instance;

    /** Each kept impression: space key, created at, campaign key, first or not. */
    public final List<String[]> impressions = new ArrayList<String[]>();

    public static synchronized ImpressionReporter getInstance(Context context) {
        if (instance == null) {
            instance = new ImpressionReporter();
        }
        return instance;
    }

    public synchronized void addImpression(Context context, int adType, int slotNo, String spaceKey, String createdAt, String campaignKey, boolean isFirstImpression) {
        impressions.add(new String[] { spaceKey, createdAt, campaignKey, String.valueOf(isFirstImpression) });
    }
}
