/*
 * Computes a display scale factor from the screen density and caches it in static fields, so the
 * first call's Activity fixes the result for the rest of the process.
 */
package com.igaworks.liveops.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class DensityScale {
	private static boolean initialized;
	private static double densityRatio;
	private static double scaleFactor;
	private static int densityDpi;
	private static DisplayMetrics displayMetrics = new DisplayMetrics();

	/**
	 * The context must be an Activity because it is cast to one; any other context throws
	 * ClassCastException.
	 */
	private static void init(Context context){
		DisplayMetrics dm = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		densityDpi = dm.densityDpi;
		densityRatio = 320.0 / densityDpi;
		scaleFactor = 1.0f/densityRatio;
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		initialized = true;
	}
	public static double getScale(Context context){
		if(initialized == false){
			init(context);
		}

        if (densityRatio == 0) {
            return 1;
        }

		// Example: densityDpi 480 gives densityRatio 320/480 ≈ 0.667, so the returned scale is
		// 1.5.
		return 1/densityRatio;
	}
	
}
