package com.igaworks.liveops.tracking;

/**
 * Holds one process-wide static flag, true by default, inherited by BackendRequestManager.
 */
public class SdkSettings {
	public static boolean enabled = true;
}
