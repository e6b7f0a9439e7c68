/*
 * Stand-in for the ads SDK: a plain local class with only the members this game calls.
 * No network, no ads; every request succeeds at once.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** Banner size in dp. */
public final class AdSize {
	private final int width;
	private final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Full-width banner: the height grows with the width (50 dp at 320 dp wide) and stays
	 * between 50 and 90 dp.
	 */
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
		return new AdSize(width, Math.max(50, Math.min(90, width * 50 / 320)));
	}

	public int getHeightInPixels(Context context) {
		return Math.round(height * context.getResources().getDisplayMetrics().density);
	}
}
