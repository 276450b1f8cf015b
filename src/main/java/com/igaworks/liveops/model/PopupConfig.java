/*
 * Holds one record of popup display state as plain fields with getters and setters, and has no
 * validation or logic of its own. Values go in only through setters and come out only through
 * getters, so any rule about what the counts, flags or times mean belongs to the code that fills
 * and reads the object. A new instance reports zero for every int except previousSessionIndex, -1
 * for previousStartSessionTime and null for each String.
 */
package com.igaworks.liveops.model;

/**
 * Mutable holder for one row of popup display history, as PopupHistoryStore reads it back.
 */
public class PopupConfig {
    /**
     * todayNoticeHistory, spaceKey, campaignId and lastTimeShown stay null until their setters
     * are called.
     */
    private String todayNoticeHistory, spaceKey, campaignId;
    /**
     * id and noticeCount are plain ints, so both read as 0 on a fresh object and an unset value
     * cannot be told apart from a stored zero.
     */
    private int id, noticeCount;
    /**
     * Kept as a String rather than a number, so this class neither checks nor parses its format;
     * getLastTimeShown returns exactly what was set.
     */
    private String lastTimeShown;

    /**
     * Counters start at zero, while previousSessionIndex and previousStartSessionTime start at -1
     * until set.
     */
    private int showTodayOnly = 0, doConversionTrue = 0, firstTimeImpression = 0, noticeSessionCount = 0, previousSessionIndex = -1;

    private long previousStartSessionTime = -1;

    // GETTERS
    public int getFirstTimeImpression() {
        return firstTimeImpression;
    }

    // SETTERS
    public void setFirstTimeImpression(int firstTimeImpression) {
        this.firstTimeImpression = firstTimeImpression;
    }

    public void setShowTodayOnly(int showTodayOnly) {
        this.showTodayOnly = showTodayOnly;
    }

    public int getDoConversionTrue() {
        return doConversionTrue;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public int getNoticeCount() {
        return noticeCount;
    }

    public void setLastTimeShown(String lastTimeShown) {
        this.lastTimeShown = lastTimeShown;
    }

    public void setDoConversionTrue(int doConversionTrue) {
        this.doConversionTrue = doConversionTrue;
    }

    public String getLastTimeShown() {
        return lastTimeShown;
    }

    public void setTodayNoticeHistory(String todayNoticeHistory) {
        this.todayNoticeHistory = todayNoticeHistory;
    }

    // SETTERS
    public void setId(int id) {
        this.id = id;
    }

    public String getTodayNoticeHistory() {
        return todayNoticeHistory;
    }

    public void setNoticeCount(int noticeCount) {
        this.noticeCount = noticeCount;
    }

    public int getNoticeSessionCount() {
        return noticeSessionCount;
    }

    public void setNoticeSessionCount(int noticeSessionCount) {
        this.noticeSessionCount = noticeSessionCount;
    }

    public int getPreviousSessionIndex() {
        return previousSessionIndex;
    }

    public void setPreviousSessionIndex(int previousSessionIndex) {
        this.previousSessionIndex = previousSessionIndex;
    }

    public long getPreviousStartSessionTime() {
        return previousStartSessionTime;
    }

    public void setPreviousStartSessionTime(long previousStartSessionTime) {
        this.previousStartSessionTime = previousStartSessionTime;
    }
}
