/*
 * Stand-in for the ads SDK: a plain local class with only the members this game calls.
 * No network, no ads; every request succeeds at once.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** An empty view; loadAd reports a loaded ad to the listener at once. */
public class BaseAdView extends View {
	private AdListener listener;

	public BaseAdView(Context context) {
		super(context);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		if (listener != null) {
			listener.onAdLoaded();
		}
	}
}
