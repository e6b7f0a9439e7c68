/*
 * Stand-in for the user consent SDK: a plain local class with only the members this game calls.
 * No form is ever needed: consent is reported as not required.
 */
package com.google.android.ump;

import android.content.Context;

public final class UserMessagingPlatform {
	public interface OnConsentFormLoadSuccessListener {
		void onConsentFormLoadSuccess(ConsentForm form);
	}

	public interface OnConsentFormLoadFailureListener {
		void onConsentFormLoadFailure(FormError error);
	}

	private static ConsentInformation information;

	private UserMessagingPlatform() {
	}

	/** One consent state for the whole app. */
	public static synchronized ConsentInformation getConsentInformation(Context context) {
		if (information == null) {
			information = new ConsentInformation();
		}
		return information;
	}

	/** Hands a form to the success listener at once. */
	public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener success, OnConsentFormLoadFailureListener failure) {
		success.onConsentFormLoadSuccess(new ConsentForm());
	}
}
