/*
 * Orders TimedEntry objects by timestamp, largest first, for sorting APIs that take a raw
 * Comparator.
 */
package com.igaworks.liveops.model;

import java.util.Comparator;

public class PopupTimeComparator implements Comparator {
	@Override
	public int compare(Object obj1, Object obj2) {

		// Both arguments are cast to TimedEntry, so passing any other type throws
		// ClassCastException.
		return compareTimestamps((TimedEntry) obj1, (TimedEntry) obj2);
	}

	// Newest entries first
	public int compareTimestamps(TimedEntry timedEntry1, TimedEntry timedEntry2) {
		long timestamp1 = timedEntry1.getTimestamp();
		long timestamp2 = timedEntry2.getTimestamp();

		// Compares with > and == instead of subtracting, so widely separated long values cannot
		// overflow; for 200 and 100 this returns -1 and 200 sorts first.
		if (timestamp1 > timestamp2) {
			return -1;
		} else if (timestamp1 == timestamp2) {
			return 0;
		} else {
			return +1;
		}
	}
}
