package com.mellario.session;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Converts dip to pixels with the display metrics; Constants.init sets the app's metrics.
 */
public class Density {

	public static final Density dip = new Density();

	/**
	 * Public and not final: this starts as the system metrics until Constants.init replaces it.
	 */
	public static DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

	protected Density() {
	}

	public final int toPx(float dp) {
		// Adding 0.5 rounds to the nearest pixel: at density 1.5, 3 dp gives 4.5 + 0.5 = 5 px.
		return (int) (dp * metrics.density + 0.5f);
	}

	public final int toPixels(float dp) {
		return toPx(dp);
	}

	public final int toPxInt(int dp) {
		return toPx(dp);
	}

	public final int dpToPx(float dp) {
		return toPx(dp);
	}
}
