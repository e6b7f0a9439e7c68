/*
 * Stand-in for the user consent SDK: a plain local class with only the members this game calls.
 * No form is ever needed: consent is reported as not required.
 */
package com.google.android.ump;

import android.app.Activity;

/** show() reports the form as dismissed with no error; nothing appears on screen. */
public final class ConsentForm {
	public interface OnConsentFormDismissedListener {
		void onConsentFormDismissed(FormError error);
	}

	public void show(Activity activity, OnConsentFormDismissedListener listener) {
		listener.onConsentFormDismissed(null);
	}
}
