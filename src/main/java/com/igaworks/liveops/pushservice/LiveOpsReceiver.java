/*
 * Holds one process-wide static flag that other classes write and read directly.
 */
package com.igaworks.liveops.pushservice;

/**
 * Whether a session is open: set by GcmPushService on session start and end, and read by
 * LiveOpsUtils.isPushReceiverEnabled before a popup is shown.
 */
public class LiveOpsReceiver {
	public static boolean active;
}
