/*
 * Converts design sizes from a 720 by 1280 portrait reference layout into pixels for the current
 * screen. Both methods use the screen's portrait width and height, swapping them in landscape, so
 * results do not change with rotation.
 */
package com.igaworks.liveops.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;

public class DisplayUtil {

	/**
	 * Scales both axes by the width ratio alone and never returns less than 1. On a 1080-wide
	 * portrait screen the ratio is 1.5, so 10 becomes 15, while 0 is raised to 1.5 and truncates
	 * to 1.
	 */
	public static int toPixels(Context context, int pixels, boolean isWidth) {
		int realWidth = context.getResources().getDisplayMetrics().widthPixels;
		int realHeight = context.getResources().getDisplayMetrics().heightPixels;

		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			realWidth = context.getResources().getDisplayMetrics().heightPixels;
			realHeight = context.getResources().getDisplayMetrics().widthPixels;
		}

		float widthRatio = (float) realWidth / 720.0f;
		float heightRatio = (float) realHeight / 1280.0f;
		if (widthRatio != heightRatio) {
			heightRatio = widthRatio;
		}

		float px = 0.0f;
		if (isWidth) {
			px = ((float) pixels * widthRatio);
		} else {
			px = ((float) pixels * heightRatio);
		}

		if (px < 1.5f) {
			px = 1.5f;
		}

		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, px, context.getResources().getDisplayMetrics());
	}

	/**
	 * Unlike toPixels, height uses its own ratio and there is no minimum: on a 1920-tall portrait
	 * screen a height of 100 gives 100 times 1920 divided by 1280, which is 150, and any result
	 * below 1 truncates to 0.
	 */
	public static int scaleSize(Context context, int size, boolean isWidth) {

		int realWidth = context.getResources().getDisplayMetrics().widthPixels;
		int realHeight = context.getResources().getDisplayMetrics().heightPixels;

		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			realWidth = context.getResources().getDisplayMetrics().heightPixels;
			realHeight = context.getResources().getDisplayMetrics().widthPixels;
		}

		float convertedSize = 0.0f;

		if (isWidth) {
			convertedSize = ((float) size * (float) realWidth / 720.0f);
		} else {
			convertedSize = ((float) size * (float) realHeight / 1280.0f);
		}

		return (int) convertedSize;
	}

}
