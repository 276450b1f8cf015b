/*
 * Carries the content and display settings of a single popup, read once from a JSON object and
 * then exposed through read-only getters. Strings start empty, numbers start at -1 and enabled
 * starts true, so an item from the empty constructor, or from JSON that lacks a key, returns a
 * usable default rather than null.
 */
package com.igaworks.liveops.model;

import org.json.JSONObject;

public class PopupItem {

    private String campaignKey = "", label = "", note = "";
    private int slot = -1, priority = -1;
    private String imageUrl = "", linkUrl = "";
    private int type = -1;
    private String title = "", message = "", buttonText = "";
    private int duration = -1;
    private String subtitle = "";
    private boolean enabled = true;
    private String footer = "";
    private String tag = "";

    /**
     * Produces an item with every field at its default, the same result as passing a JSON object
     * that has none of the keys.
     */
    public PopupItem() {
    }

    /**
     * Reads each field under its own name; a missing one keeps its default.
     */
    public PopupItem(JSONObject json) {
        // Each opt call gets the field's current default as its fallback, so a key that is absent,
        // or whose value org.json cannot convert to the needed type, leaves that default in place
        // instead of throwing.
        campaignKey = json.optString("campaignKey", campaignKey);
        label = json.optString("label", label);
        note = json.optString("note", note);
        slot = json.optInt("slot", slot);
        priority = json.optInt("priority", priority);
        imageUrl = json.optString("imageUrl", imageUrl);
        linkUrl = json.optString("linkUrl", linkUrl);
        type = json.optInt("type", type);
        title = json.optString("title", title);
        message = json.optString("message", message);
        buttonText = json.optString("buttonText", buttonText);
        duration = json.optInt("duration", duration);
        subtitle = json.optString("subtitle", subtitle);
        // optBoolean falls back to true here, so a popup is enabled unless the JSON says
        // otherwise.
        enabled = json.optBoolean("enabled", enabled);
        footer = json.optString("footer", footer);
        tag = json.optString("tag", tag);
    }

    public String getCampaignKey() {
        return campaignKey;
    }

    public int getPriority() {
        return priority;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getFooter() {
        return footer;
    }
}
