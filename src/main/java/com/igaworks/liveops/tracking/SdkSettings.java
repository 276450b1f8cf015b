package com.igaworks.liveops.tracking;

/**
 * Holds one process-wide static flag, true by default, inherited by BackendRequestManager: the
 * popup art is read from the class path rather than from the app's assets.
 */
public class SdkSettings {
	public static boolean fromClassPath = true;
}
