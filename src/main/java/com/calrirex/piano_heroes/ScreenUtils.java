package com.calrirex.piano_heroes;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Screen measures for layouts.
 */
final class ScreenUtils {

	private ScreenUtils() {
	}

	/**
	 * @return true when the screen's size class is large or more.
	 */
	static boolean isLargeScreen(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * @return The width layouts are designed for: the screen's smallest width, in pixels.
	 */
	static int getPreferredWidth(Context context) {
		Resources resources = context.getResources();
		return Math.round(resources.getConfiguration().smallestScreenWidthDp * resources.getDisplayMetrics().density);
	}
}
