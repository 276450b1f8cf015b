package com.igaworks.liveops.model;

/**
 * Mutable holder for popup display counters and request settings.
 */
public class PopupConfig {
    /**
     * token, appKey, userId and lastShown stay null until their setters are called.
     */
    private String token, appKey, userId;
    private int zoneId, sessionCount;
    private String lastShown;

    /**
     * Counters start at zero, while maxCount and timestamp start at -1 until set.
     */
    private int popupCount = 0, closeCount = 0, displayCount = 0, pageIndex = 0, maxCount = -1;

    private long timestamp = -1;

    // GETTERS
    public int getDisplayCount() {
        return displayCount;
    }

    // SETTERS
    public void setDisplayCount(int displayCount) {
        this.displayCount = displayCount;
    }

    public void setPopupCount(int popupCount) {
        this.popupCount = popupCount;
    }

    public int getCloseCount() {
        return closeCount;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public void setLastShown(String lastShown) {
        this.lastShown = lastShown;
    }

    /**
     * Setters do no range checks; negative counts are stored as given.
     */
    public void setCloseCount(int closeCout) {
        this.closeCount = closeCout;
    }

    public String getLastShown() {
        return lastShown;
    }

    public void setToken(String token) {
        this.token = token;
    }

    // SETTERS
    public void setZoneId(int zoneId) {
        this.zoneId = zoneId;
    }

    public String getToken() {
        return token;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
