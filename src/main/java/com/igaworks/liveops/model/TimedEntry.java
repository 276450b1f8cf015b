/*
 * Pairs a label and url with an id and a timestamp, all set only by the constructor;
 * PopupTimeComparator sorts these by getTimestamp.
 */
package com.igaworks.liveops.model;

public class TimedEntry {
	private int entryId;
	private String label;

	private String url;
	private long timestamp;

	public String getLabel() {
		return this.label;
	}

	public String getUrl() {
		return this.url;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public TimedEntry(int entryId, String label, String url, long timestamp) {
		this.entryId = entryId;
		this.label = label;
		this.url = url;

		this.timestamp = timestamp;
	}
}
