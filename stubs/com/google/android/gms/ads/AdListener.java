/*
 * Stand-in for the ads SDK: a plain local class with only the members this game calls.
 * No network, no ads; every request succeeds at once.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdFailedToLoad(LoadAdError error) {
	}

	public void onAdLoaded() {
	}
}
