/*
 * Converts sizes given in dp to pixels. computeScale, called from App.onCreate, derives the
 * screen's dp width and height from its display metrics and stores dp-per-pixel ratios. scaleWidth
 * and scaleHeight divide by those ratios, which stay 1 until computeScale runs.
 */
package io.calrivel.global;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenScale {

	public static int dpWidth = 320;
	public static float scaleX = 1;
	private static float scaleY = 1;

	public static float scaleHeight(float height) {
		return height / scaleY;
	}

	public static float scaleWidth(float width) {
		return width / scaleX;
	}


	/**
	 * For example, 1080 px across at 480 dpi is 2.25 inches, giving dpWidth 360 and scaleX 0.333,
	 * so scaleWidth(120) returns 360 px.
	 */
	static void computeScale(Context context) {
		// compute screen size specifics
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		int widthPixels = displayMetrics.widthPixels;
		int heightPixels = displayMetrics.heightPixels;
		float widthInches = (float)displayMetrics.widthPixels / displayMetrics.densityDpi;
		float heightInches = (float)displayMetrics.heightPixels / displayMetrics.densityDpi;

		dpWidth = (int)(widthInches * DisplayMetrics.DENSITY_DEFAULT);
		scaleX = (float) dpWidth / widthPixels;

		int dpHeight = (int)(heightInches * DisplayMetrics.DENSITY_DEFAULT);

		scaleY = (float) dpHeight / heightPixels;
	}
}
